/*
 * Extracts the score bytes from a compressed MusicXML archive. The score path comes from the first
 * rootfile's full-path in META-INF/container.xml. Failing that, the first entry outside META-INF
 * whose name ends in .musicxml or .xml, compared case-insensitively, is used. Syötevirhe is thrown
 * when the archive cannot be opened or no score is found.
 */
package com.jalvatro.figurenoter.tuonti

import com.jalvatro.figurenoter.ydin.Syötevirhe

/** MusicXML-paketin (`.mxl`) purku. */
object Mxl {
    fun pura(data: ByteArray): ByteArray {
        val virhe = Syötevirhe(
            "Pakattua MusicXML-tiedostoa ei voitu purkaa.",
            "Kokeile tallentaa nuotti pakkaamattomana .musicxml-tiedostona.",
        )
        val paketti = Zip.avaa(data) ?: throw virhe

        paketti.tiedosto("META-INF/container.xml")?.let { konttidata ->
            val juuri = try {
                XmlPuu.jäsennä(konttidata)
            } catch (e: XmlPuu.Virhe) {
                // A malformed container is not fatal; the null leads on to the fallback search
                // below.
                null
            }
            val polku = juuri?.ensimmäinen("rootfile")?.attribuutit?.get("full-path")
            paketti.tiedosto(polku ?: return@let)?.let { return it }
        }

        // Jos kontti ei kerro partituurin polkua, käytetään ensimmäistä XML-tiedostoa.
        paketti.nimet.firstOrNull { nimi ->
            !nimi.startsWith("META-INF/") && nimi.lowercase()
                .let { it.endsWith(".musicxml") || it.endsWith(".xml") }
        }?.let { paketti.tiedosto(it)?.let { tiedosto -> return tiedosto } }

        throw Syötevirhe("Pakatusta tiedostosta ei löytynyt partituuria.")
    }
}
