/*
 * Turns a chosen file into a figure-notes file by matching its extension case-insensitively.
 * Native files are read directly, while import formats pass through Tuonti only after a license
 * check. tuoKappaleeksi follows the same path and keeps only the song.
 */
package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.tuonti.Tuonti
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kuvionuottitiedosto
import com.jalvatro.figurenoter.ydin.Rumpu
import com.jalvatro.figurenoter.ydin.Syötevirhe
import com.jalvatro.figurenoter.ydin.oletusRaidanNimi

/**
 * Valitun tiedoston avaus: kuvionuottitiedosto luetaan suoraan, ja tuettu MusicXML- tai
 * MIDI-tiedosto tuodaan uudeksi kuvionuottitiedostoksi, jos lisenssi sallii tuonnin.
 */
fun avaaKappaleeksi(
    tiedosto: ValittuTiedosto,
    raidanOletusnimi: (Int) -> String = ::oletusRaidanNimi,
    rummunNimi: (Rumpu) -> String = { it.nimi }
): Kuvionuottitiedosto {
    // Lowercasing lets "Song.MXL" match the "mxl" extension. The dot is prepended so a name merely
    // ending in those letters does not match.
    val pieniNimi = tiedosto.nimi.lowercase()
    if (Kuvionuottitiedosto.luettavatPäätteet.any { pieniNimi.endsWith(".$it") }) {
        return Kuvionuottitiedosto.lue(tiedosto.tavut)
    }
    val tuetutPäätteet = Tuonti.tuetutPäätteet
    // Unsupported extensions are rejected before the license check, so an unlicensed user still
    // gets the file-type error first.
    if (tuetutPäätteet.none { pieniNimi.endsWith(".$it") }) {
        throw Syötevirhe(
            "Tiedostotyyppiä ei tueta.",
            "Valitse kuvionuottitiedosto (.figurenotes), MusicXML (.musicxml, .mxl) tai MIDI-tiedosto (.mid)."
        )
    }
    if (!Lisenssit.sallii(Lukittava.tiedostotuonti)) {
        throw Syötevirhe(
            "MusicXML- ja MIDI-tuonti vaatii lisenssin.",
            "Ilman lisenssiä voit kirjoittaa, muokata, tallentaa, toistaa ja transponoida kappaleita. Lisenssiavaimen saat Nuottipaja Oy:ltä."
        )
    }
    return Kuvionuottitiedosto(Tuonti.lue(tiedosto.tavut, tiedosto.nimi, raidanOletusnimi, rummunNimi))
}

/**
 * Kuten [avaaKappaleeksi], mutta palauttaa vain tiedoston kappaleen.
 */
fun tuoKappaleeksi(
    tiedosto: ValittuTiedosto,
    raidanOletusnimi: (Int) -> String = ::oletusRaidanNimi,
    rummunNimi: (Rumpu) -> String = { it.nimi }
): Kappale = avaaKappaleeksi(tiedosto, raidanOletusnimi, rummunNimi).kappale
