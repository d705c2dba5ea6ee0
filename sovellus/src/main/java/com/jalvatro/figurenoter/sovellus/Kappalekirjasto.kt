/*
 * Manages the song files in one directory through Tiedostot and Kuvionuottitiedosto. Listing
 * parses every file with a readable extension, adding picks a free file name, and copying reads,
 * renames and re-adds a file under a new path.
 */
package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kuvionuottitiedosto

/**
 * Kappaleita sisältävän hakemiston kirjasto: listaa, lukee, tallentaa, kopioi ja poistaa
 * kappaletiedostoja.
 */
class Kappalekirjasto(
    private val hakemisto: String = Tiedostot.kirjastonHakemisto(),
) {
    /**
     * Each file is parsed in full just for its name and kind, and any failure, not only a parse
     * error, drops that file.
     */
    fun kappaleet(): List<KirjastonKappale> =
        Tiedostot.listaa(hakemisto)
            .filter { tiedosto -> Kuvionuottitiedosto.luettavatPäätteet.any { tiedosto.nimi.endsWith(".$it") } }
            .mapNotNull { tiedosto ->
                try {
                    val kappale = Kuvionuottitiedosto.lue(Tiedostot.lue(tiedosto.polku)).kappale
                    KirjastonKappale(tiedosto.polku, kappale.nimi, kappale.laji, tiedosto.muokattu)
                } catch (e: Throwable) {
                    // Rikkinäiset tiedostot eivät kaata koko kirjastoa.
                    null
                }
            }
            // Uusin ensin.
            .sortedByDescending { it.muokattu }

    fun lue(polku: String): Kuvionuottitiedosto = Kuvionuottitiedosto.lue(Tiedostot.lue(polku))

    fun tallenna(
        polku: String,
        tiedosto: Kuvionuottitiedosto,
    ) {
        Tiedostot.kirjoita(polku, tiedosto.kirjoita())
    }

    /** Lisää tiedoston kirjastoon vapaalla nimellä ja palauttaa sen polun. */
    fun lisää(tiedosto: Kuvionuottitiedosto): String {
        // The plain name is tried first, then numbered ones (Laulu.figurenotes,
        // Laulu-2.figurenotes, Laulu-3.figurenotes) until one is free.
        val perus = tiedosto.tiedostonimi
        var polku = "$hakemisto/$perus.figurenotes"
        var n = 2
        while (Tiedostot.onOlemassa(polku)) {
            polku = "$hakemisto/$perus-$n.figurenotes"
            n++
        }
        tallenna(polku, tiedosto)
        return polku
    }

    fun lisää(kappale: Kappale): String = lisää(Kuvionuottitiedosto(kappale))

    fun poista(polku: String) {
        Tiedostot.poista(polku)
    }

    /**
     * Kopioi kappaleen uudeksi tiedostoksi; kopion nimeen lisätään [pääte] sulkeisiin.
     */
    fun kopioi(
        polku: String,
        pääte: String,
    ): String {
        val tiedosto = lue(polku)
        val kappale = tiedosto.kappale
        // A song named Laulu copied with pääte kopio becomes Laulu (kopio).
        return lisää(tiedosto.copy(kappale = kappale.copy(nimi = "${kappale.nimi} ($pääte)".trim())))
    }

    /**
     * This counts every listed entry, not only readable ones, so it can be false while kappaleet()
     * is empty.
     */
    val onTyhjä: Boolean
        get() = Tiedostot.listaa(hakemisto).isEmpty()
}
