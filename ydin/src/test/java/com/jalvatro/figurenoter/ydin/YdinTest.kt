/*
 * These tests run the core model end to end through the shared two-bar song laulu: file
 * round-tripping and version checks, transposition, chord-symbol parsing and naming, Finnish
 * hyphenation and verse syllable placement, repeats and pickup timing on the timeline, and
 * accompaniment, chord recognition and MIDI step entry. Several expected lists are MIDI numbers
 * derived from laulu, so changing its notes, chords or bar count changes those values too.
 */
package com.jalvatro.figurenoter.ydin

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.Test

class YdinTest {
    /**
     * Builds a quarter note in the yksiviivainen octave from the defaults, with an optional
     * accidental and syllable.
     */
    private fun s(n: Sävelnimi, e: Etumerkki? = null, tavu: String? = null, jatkuu: Boolean = false) =
        Sävel(n, etumerkki = e, tavu = tavu, tavuJatkuu = jatkuu)

    /**
     * Four melody notes (c, e, g, then a dotted-half f#) in two bars, with chords C and G7 on
     * beats 0 and 2, then F#m7/C#.
     */
    private val laulu = Kappale(
        nimi = "Testi", tekijä = "T", tempo = 120.0, sanoittaja = "S",
        tahdit = listOf(
            Tahti(listOf(s(Sävelnimi.c, tavu = "Uk", jatkuu = true), s(Sävelnimi.e, tavu = "ko"),
                s(Sävelnimi.g), Tauko(Kesto.neljäsosa)),
                listOf(Tahdinsointu(0.0, Sointu("C")!!), Tahdinsointu(2.0, Sointu("G7")!!)), rivinvaihto = true),
            Tahti(listOf(Sävel(Sävelnimi.f, etumerkki = Etumerkki.ylennys, kesto = Kesto.puoli, pisteellinen = true),
                Tauko(Kesto.neljäsosa)), listOf(Tahdinsointu(0.0, Sointu("F#m7/C#")!!))),
        ),
    )

    @Test fun tiedostoLuetaanTakaisinSamana() {
        val raidallinen = laulu.lisääRaita("Basso").first
        for (k in listOf(laulu, raidallinen)) {
            val luettu = Kuvionuottitiedosto.lue(Kuvionuottitiedosto(k).kirjoita())
            assertEquals(k, luettu.kappale)
            // A song with tracks is expected to be written as version 2, one without as version 1.
            assertEquals(if (k.raidat == null) 1 else 2, luettu.versio)
        }
        val rikki = assertFailsWith<Syötevirhe> { Kuvionuottitiedosto.lue("{\"versio\": 1,") }
        assertEquals("Tiedosto ei ole kelvollista JSONia.", rikki.viesti)
        // Raising the stored version to 3 must fail with a message telling the user to update the
        // app.
        val uusi = Kuvionuottitiedosto(laulu).kirjoita().replaceFirst("\"versio\": 1", "\"versio\": 3")
        assertEquals("Päivitä sovellus, niin tiedosto aukeaa.", assertFailsWith<Syötevirhe> { Kuvionuottitiedosto.lue(uusi) }.ohje)
    }

    @Test fun transponointiSiirtääNuotitJaSoinnut() {
        val d = laulu.transponoitu(2)
        assertEquals(Sävellaji(Sävelnimi.d), d.sävellaji)
        // Up two semitones: c 60, e 64, g 67 and f# 66 become 62, 66, 69 and 68.
        assertEquals(listOf(62, 66, 69, 68), d.midiNumerot)
        assertEquals(listOf("D", "A7", "G#m7/D#"), d.tahdit.flatMap { t -> t.soinnut.map { it.sointu.nimi } })
        // A one-semitone shift from C is spelled with flats, so chords become Db, Ab7 and Gm7/D.
        val des = laulu.transponoitu(1)
        assertEquals(Sävellaji(Sävelnimi.d, Etumerkki.alennus), des.sävellaji)
        assertEquals(listOf("Db", "Ab7", "Gm7/D"), des.tahdit.flatMap { t -> t.soinnut.map { it.sointu.nimi } })
        assertFailsWith<Transponointivirhe> { laulu.transponoitu(40) }
    }

    @Test fun sointumerkkiLuetaanJaNimetäänTakaisin() {
        val s = Sointu("F#m7/C#")!!
        assertEquals(Sävelnimi.f, s.pohjasävel)
        assertEquals(Etumerkki.ylennys, s.pohjanEtumerkki)
        assertEquals(Sointulaatu.molliSeiska, s.laatu)
        assertEquals(Poikkeussävel(Sävelnimi.c, Etumerkki.ylennys), s.basso)
        assertEquals("F#m7/C#", s.nimi)
        // F#m7 spelled upward from F#: 54, 57, 61, 64, with the C# bass below at 49.
        assertEquals(listOf(54, 57, 61, 64), s.midit)
        assertEquals(49, s.bassoMidi)
        // Surrounding spaces are trimmed and "min" is renamed to the short "m"; the flat sign
        // becomes "b".
        assertEquals("Am", Sointu(" Amin ")!!.nimi)
        assertEquals("Bb", Sointu("B♭")!!.nimi)
        // An upper-case M is major, not minor; there is no major-seventh quality, so M7 is muu.
        assertEquals(listOf(Sointulaatu.duuri, Sointulaatu.muu), listOf("CM", "CM7").map { Sointu(it)!!.laatu })
        // After the slash, 9 is not a note name, so there is no bass.
        assertNull(Sointu("C6/9")!!.basso)
        assertNull(Sointu("X7"))
        // The common chords of A major, listed from A and named with the Finnish H.
        assertEquals(listOf("A", "Hm", "C#m", "D", "E", "E7", "F#m"), Sävellaji(Sävelnimi.a).tavallisetSoinnut.map { it.nimi })
        // In 4/4 two chords in one bar land on beats 0 and 2; "-" is a bar with no chords.
        assertEquals(listOf(listOf(0.0 to "C", 2.0 to "G"), listOf(), listOf(0.0 to "Am")),
            Sointukulku.jäsennä("| C G | - | Am |", Tahtilaji(4, 4)).map { t -> t.map { it.isku to it.sointu.nimi } })
        assertFailsWith<Syötevirhe> { Sointukulku.jäsennä("C X", Tahtilaji(4, 4)) }
        // Empty first and last bars are written as "-", so the text reads back to as many bars.
        val reunoilla = laulu.copy(tahdit = listOf(laulu.tyhjäTahti()) + laulu.tahdit + laulu.tyhjäTahti())
        assertEquals(4, Sointukulku.jäsennä(reunoilla.sointukulkuTekstinä, Tahtilaji(4, 4)).size)
    }

    @Test fun suomenTavutus() {
        // "kau-an" shows a vowel joining only a one-vowel run, and "tie-tää" keeps "ie" because it
        // sits in the first syllable.
        assertEquals("Uk-ko Noo-a o-li kun-non mies, kau-an tie-tää hy-vää",
            Tavutus.tekstiksi(Suomentavutus.tavuta("Ukko Nooa oli kunnon mies, kauan tietää hyvää")))
        // A hyphenated word splits only at its hyphens, so "rock" stays whole.
        assertEquals(listOf(Tavu("rock", true), Tavu("bändi")), Suomentavutus.tavuta("rock-bändi"))
        assertEquals(listOf(Tavu("lau", true), Tavu("lu", true)), Tavutus.jaa("lau-lu-"))
    }

    @Test fun säkeistönYlimääräisetTavutViimeiseenSäveleen() {
        val (k, huom) = laulu.lisääSäkeistötSamoillaNuoteilla(listOf(2 to "Kis-sa on kar-va-ton"))
        // Six syllables on four notes: the first three take Kis, sa, on and the fourth collects
        // kar, va and ton.
        assertEquals(listOf("Kis", "sa", "on", "kar-va-ton"), k.tahdit.drop(2).flatMap { t -> t.tapahtumat.mapNotNull { it.tavu } })
        // Laulu has two bars, so the verse copy starts at bar 2 + 1 = 3.
        assertEquals(3, huom.single().tahti)
    }

    @Test fun sanatRiveittäinTahtiKohden() {
        val (k, viimeinen) = laulu.asetaSanatRiveittäin("la la\nlu\n", 0)
        assertEquals(1, viimeinen)
        // Each text line fills one bar, and the returned index is that of the last bar written.
        assertEquals(listOf(listOf("la", "la"), listOf("lu")), k.tahdit.map { t -> t.tapahtumat.mapNotNull { it.tavu } })
    }

    @Test fun aikajanaKertauksetMaalitJaKohotahti() {
        val t = { Tahti(listOf(Tauko(Kesto.koko))) }
        val k = Kappale(nimi = "K", tempo = 120.0, tahdit = listOf(t(), t().copy(maali = 1, kertausLoppuu = 2), t().copy(maali = 2), t()))
        // Bar 1 is the first ending and closes the repeat, so play runs 0, 1, back to 0, then
        // skips to the second ending at bar 2.
        assertEquals(listOf(0, 1, 0, 2, 3), k.soittojärjestys())
        val a = Aikajana(k)
        // At 120 bpm a whole rest lasts 2 s; each bar's first start is listed, so bar 2 starts
        // after three bars at 6 s, and five played bars total 10 s.
        assertEquals(mapOf(0 to 0.0, 1 to 2.0, 2 to 6.0, 3 to 8.0), a.tahtienAlut)
        assertEquals(10.0, a.kokonaiskesto)
        // 4.6 s falls 0.6 s into the second pass of bar 0, which is beat 1 at 0.5 s per beat.
        assertEquals(Aikajana.Iskukohta(0, 1), a.isku(4.6))
        val kohotahdillinen = Kappale(nimi = "P", tempo = 120.0, kohotahti = 1.0,
            tahdit = listOf(Tahti(listOf(s(Sävelnimi.g))), Tahti(listOf(Sävel(Sävelnimi.c, kesto = Kesto.puoli, pisteellinen = true)))))
        val p = Aikajana(kohotahdillinen)
        // The one-beat pickup lasts 0.5 s, and in isku it counts as beat 3 of the 4/4 bar.
        assertEquals(mapOf(0 to 0.0, 1 to 0.5), p.tahtienAlut)
        assertEquals(Aikajana.Iskukohta(0, 3), p.isku(0.2))
        assertEquals(3, p.esisyöttö(0.0).naksut.size)
        // Only the dotted-half bar is reported; the one-beat pickup is not.
        assertEquals(listOf("Tahdin 1 kestojen summa on 3 neljäsosaa, mutta tahtilaji 4/4 odottaa 4."),
            kohotahdillinen.validoiTahdit().map { it.viesti })
        assertEquals(0.0, kohotahdillinen.poistaTahdit(0..0).kohotahti)
    }

    @Test fun säestysKompissaBassoJaOikeaKäsiVuorotellen() {
        val a = Aikajana(laulu.copy(tahdit = laulu.tahdit.take(1)), säestysrytmi = Säestysrytmi.komppi)
        // With four beats, not divisible by three, even beats are strong and take the bass.
        assertEquals(listOf(Säestysosa.basso, Säestysosa.oikea, Säestysosa.basso, Säestysosa.oikea), a.säestysiskut.map { it.osa })
        // Bass C 36 and G 43 on the strong beats, the C triad and G7 in the right hand.
        assertEquals(listOf(listOf(36), listOf(48, 52, 55), listOf(43), listOf(55, 59, 62, 65)), a.soinnut.map { it.midit })
        assertEquals(Sointu("Am7"), Soinnuntunnistus.tunnista(listOf(57, 60, 64, 67)))
        // In D minor MIDI 61 is spelled C# and 70 is spelled Bb.
        assertEquals(Korkeus(Sävelnimi.c, Oktaavi.yksiviivainen, Etumerkki.ylennys),
            Askelsyöttö.korkeus(61, Sävellaji(Sävelnimi.d, laatu = Sävellaji.Laatu.molli)).getOrThrow())
        assertEquals(Korkeus(Sävelnimi.h, Oktaavi.yksiviivainen, Etumerkki.alennus),
            Askelsyöttö.korkeus(70, Sävellaji(Sävelnimi.d, laatu = Sävellaji.Laatu.molli)).getOrThrow())
    }
}
