/*
 * Imports a song file into a Kappale. It rejects data over the size limit, takes the lowercase
 * extension and a tidied title from the file name, and hands the bytes to the MusicXML or MIDI
 * importer. For .mxl the bytes are first unpacked with Mxl.pura and then read as MusicXML. The
 * name helpers work on the last path segment found by viimeinenOsa, so directories in the name
 * never affect the extension or title.
 */
package com.jalvatro.figurenoter.tuonti

import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Rumpu
import com.jalvatro.figurenoter.ydin.Syötevirhe
import com.jalvatro.figurenoter.ydin.oletusRaidanNimi

import kotlin.math.roundToLong

/** Tiedostomuodon tunnistus päätteestä ja tuonnin ohjaus oikealle jäsentimelle. */
object Tuonti {
    /** Tuotavan tiedoston enimmäiskoko tavuina. */
    const val suurinTiedosto = 10 * 1024 * 1024

    val tuetutPäätteet = setOf("musicxml", "xml", "mxl", "mid", "midi")

    /**
     * Tunnista tiedostomuoto tiedostonimen päätteen perusteella ja jäsennä kappale.
     * Tuntemattomasta muodosta tai liian suuresta tiedostosta heitetään selkeä virhe.
     */
    fun lue(
        data: ByteArray,
        tiedostonimi: String,
        raidanOletusnimi: (Int) -> String = ::oletusRaidanNimi,
        rummunNimi: (Rumpu) -> String = { it.nimi },
    ): Kappale {
        // The limit is 10 485 760 bytes, and a file of exactly that size is accepted.
        if (data.size > suurinTiedosto) {
            throw Syötevirhe(
                "Tiedosto on ${megatavuina(data.size)} Mt, ja yläraja on ${suurinTiedosto / (1024 * 1024)} Mt.",
            )
        }
        // An empty extension, as for "laulu" or ".mid", falls to the else branch and is reported
        // as "tuntematon".
        val pääte = päätePolusta(tiedostonimi).lowercase()
        // For example, "kansio/oma_laulu-2.mid" becomes "oma_laulu-2" and then "Oma laulu 2".
        val nimi = siistiNimi(pudotaPääte(tiedostonimi))
        return when (pääte) {
            "mxl" -> MusicXML.tuo(Mxl.pura(data), nimi, raidanOletusnimi, rummunNimi)
            "xml", "musicxml" -> MusicXML.tuo(data, nimi, raidanOletusnimi, rummunNimi)
            "mid", "midi" -> MidiTiedosto.tuo(data, nimi, raidanOletusnimi, rummunNimi)
            else -> throw Syötevirhe(
                "Tiedostomuotoa \"${pääte.ifEmpty { "tuntematon" }}\" ei voi tuoda.",
                "Tuetut muodot: MusicXML (.musicxml, .xml, .mxl) ja MIDI (.mid).",
            )
        }
    }

    /** Kappaleen oletusnimi tiedostonimestä: alaviivat ja viivat välilyönneiksi, iso alkukirjain. */
    internal fun siistiNimi(nimi: String): String {
        val välilyönnein = nimi.replace("_", " ").replace("-", " ")
            .split(" ").filter { it.isNotEmpty() }.joinToString(" ")
        // A name made only of separators, such as "__", is returned unchanged.
        if (välilyönnein.isEmpty()) return nimi
        return välilyönnein.substring(0, 1).uppercase() + välilyönnein.substring(1)
    }

    /** Tiedostonimi ilman polkua ja päätettä; tyhjästä tuloksesta palautetaan alkuperäinen. */
    internal fun pudotaPääte(nimi: String): String {
        val viimeinen = viimeinenOsa(nimi)
        val piste = viimeinen.lastIndexOf('.')
        // Requiring piste > 0 keeps a leading-dot name like ".midi" whole instead of leaving it
        // empty.
        val ilman = if (piste > 0) viimeinen.substring(0, piste) else viimeinen
        return ilman.ifEmpty { nimi }
    }

    private fun päätePolusta(polku: String): String {
        val viimeinen = viimeinenOsa(polku)
        val piste = viimeinen.lastIndexOf('.')
        return if (piste > 0) viimeinen.substring(piste + 1) else ""
    }

    private fun viimeinenOsa(polku: String): String {
        val normi = polku.trimEnd('/')
        val viiva = normi.lastIndexOf('/')
        return if (viiva >= 0) normi.substring(viiva + 1) else normi
    }

    private fun megatavuina(tavuja: Int): String {
        // Rounds to tenths of a mebibyte: 15 728 640 bytes gives 150 tenths, shown as "15,0" with
        // a comma separator.
        val kymmenyksiä = (tavuja / (1024.0 * 1024.0) * 10).roundToLong()
        return "${kymmenyksiä / 10},${kymmenyksiä % 10}"
    }
}
