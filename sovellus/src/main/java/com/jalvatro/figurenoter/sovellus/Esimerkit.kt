/*
 * Builds demonstration Kappale values, each assembled the same way from the core builder
 * functions. It starts from a new figure-note or chord-sheet piece. Notes are fed in one by one
 * with lisääSävel, threading the returned piece and Kohdistin into the next call. Syllable lyrics
 * are attached with asetaSanatRiveittäin, then chord symbols are placed by bar and beat with
 * sijoitaSointu. Each step's result is reassigned to kappale, so the steps run in order on the
 * latest value, and the functions derive their variants (credits, repeat, extra track) from
 * jaakkoKulta, twinkleTwinkle or tuikiTuiki.
 */
package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kesto
import com.jalvatro.figurenoter.ydin.Kohdistin
import com.jalvatro.figurenoter.ydin.Oktaavi
import com.jalvatro.figurenoter.ydin.Sointu
import com.jalvatro.figurenoter.ydin.Sävel
import com.jalvatro.figurenoter.ydin.Sävelnimi
import com.jalvatro.figurenoter.ydin.Syöttöasetukset
import com.jalvatro.figurenoter.ydin.asetaSanatRiveittäin
import com.jalvatro.figurenoter.ydin.asetaTapahtumat
import com.jalvatro.figurenoter.ydin.kertaa
import com.jalvatro.figurenoter.ydin.lisääRaita
import com.jalvatro.figurenoter.ydin.lisääSävel
import com.jalvatro.figurenoter.ydin.sijoitaSointu
import com.jalvatro.figurenoter.ydin.uusiKuvionuotti
import com.jalvatro.figurenoter.ydin.uusiSointulehti

/**
 * Esimerkkikappaleita.
 */
object Esimerkit {

    /**
     * Sointulehden soinnut: tahti, isku ja sointumerkki.
     */
    private val sointulehdenSoinnut = listOf(
        Triple(0, 0.0, "C"), Triple(1, 0.0, "F"), Triple(1, 2.0, "C"),
        Triple(2, 0.0, "F"), Triple(2, 2.0, "C"), Triple(3, 0.0, "G7"), Triple(3, 2.0, "C"),
        Triple(4, 0.0, "C"), Triple(4, 2.0, "F"), Triple(5, 0.0, "C"), Triple(5, 2.0, "G"),
        Triple(6, 0.0, "C"), Triple(6, 2.0, "F"), Triple(7, 0.0, "C"), Triple(7, 2.0, "G")
    )

    /**
     * A custom getter with no backing field, so each access runs the whole build again and returns
     * a separate Kappale.
     */
    val ukkoNooa: Kappale
        get() {
            var kappale = uusiKuvionuotti("Ukko Nooa").copy(tekijä = "Kansanlaulu")
            var kohdistin = Kohdistin()
            val neljäsosa = Syöttöasetukset()
            // Thirteen entries: twelve names paired with the same default-constructed settings,
            // then a final c appended with Kesto.koko as its duration.
            val sävelet = listOf(
                Sävelnimi.c, Sävelnimi.c, Sävelnimi.c, Sävelnimi.e,
                Sävelnimi.d, Sävelnimi.d, Sävelnimi.d, Sävelnimi.f,
                Sävelnimi.e, Sävelnimi.e, Sävelnimi.d, Sävelnimi.d
            ).map { it to neljäsosa } + (Sävelnimi.c to Syöttöasetukset(Kesto.koko))
            // Each lisääSävel call returns a pair, and both halves are kept, so the next note is
            // added to the updated piece at the cursor the previous call handed back, not at the
            // initial Kohdistin.
            for ((nimi, asetukset) in sävelet) {
                val tulos = kappale.lisääSävel(nimi, asetukset = asetukset, kohdistimeen = kohdistin)
                kappale = tulos.first
                kohdistin = tulos.second
            }
            // Lyric lines are separated by newlines and syllables within a word by hyphens; the 0
            // is passed through to asetaSanatRiveittäin, and only the piece half of its returned
            // pair is kept.
            kappale = kappale.asetaSanatRiveittäin("Uk-ko Noo-a\nuk-ko Noo-a\no-li kun-non\nmies", 0).first
            // Each Triple is bar index, beat as a Double, and chord symbol; for example Triple(2,
            // 2.0, "G7") places G7 in bar 2 at beat 2.0.
            val soinnut = listOf(
                Triple(0, 0.0, "C"), Triple(1, 0.0, "G7"), Triple(2, 0.0, "C"),
                Triple(2, 2.0, "G7"), Triple(3, 0.0, "C"), Triple(3, 2.0, "F")
            )
            for ((tahti, isku, merkki) in soinnut) {
                // Sointu(merkki) is nullable, so the !! makes an unparseable symbol fail here with
                // a NullPointerException when the property is read, instead of silently placing
                // nothing.
                kappale = kappale.sijoitaSointu(Sointu(merkki)!!, tahti, isku)
            }
            return kappale
        }

    val maryHadALittleLamb: Kappale
        get() {
            var kappale = uusiKuvionuotti("Mary Had a Little Lamb").copy(tekijä = "Traditional")
            var kohdistin = Kohdistin()
            val neljäsosa = Syöttöasetukset()
            // Only the three entries paired with puoli differ from the default settings; the
            // melody has thirteen notes in all.
            val puoli = Syöttöasetukset(Kesto.puoli)
            val sävelet = listOf(
                Sävelnimi.e to neljäsosa,
                Sävelnimi.d to neljäsosa,
                Sävelnimi.c to neljäsosa,
                Sävelnimi.d to neljäsosa,
                Sävelnimi.e to neljäsosa,
                Sävelnimi.e to neljäsosa,
                Sävelnimi.e to puoli,
                Sävelnimi.d to neljäsosa,
                Sävelnimi.d to neljäsosa,
                Sävelnimi.d to puoli,
                Sävelnimi.e to neljäsosa,
                Sävelnimi.g to neljäsosa,
                Sävelnimi.g to puoli
            )
            for ((nimi, asetukset) in sävelet) {
                val tulos = kappale.lisääSävel(nimi, asetukset = asetukset, kohdistimeen = kohdistin)
                kappale = tulos.first
                kohdistin = tulos.second
            }
            kappale = kappale.asetaSanatRiveittäin(
                "Ma-ry had a\nlit-tle lamb,\nlit-tle lamb,\nlit-tle lamb", 0
            ).first
            // One chord at beat 0.0 of each of bars 0 to 3.
            val soinnut = listOf(
                Triple(0, 0.0, "C"), Triple(1, 0.0, "C"), Triple(2, 0.0, "G7"), Triple(3, 0.0, "C")
            )
            for ((tahti, isku, merkki) in soinnut) {
                kappale = kappale.sijoitaSointu(Sointu(merkki)!!, tahti, isku)
            }
            return kappale
        }

    val twinkleTwinkle: Kappale
        get() {
            val text = "Twin-kle, twin-kle,\n" +
                "lit-tle star,\n" +
                "how I won-der\n" +
                "what you are!\n" +
                "Up a-bove the\n" +
                "world so high,\n" +
                "like a dia-mond\n" +
                "in the sky."
            // A chord sheet gets no notes added; only the lyrics and the shared chord list are
            // applied to it.
            var kappale = uusiSointulehti("Twinkle, Twinkle, Little Star").copy(tekijä = "Traditional")
            kappale = kappale.asetaSanatRiveittäin(text, 0).first
            // sointulehdenSoinnut holds fifteen placements over bars 0 to 7, two per bar except
            // bar 0, which has one.
            for ((tahti, isku, merkki) in sointulehdenSoinnut) {
                kappale = kappale.sijoitaSointu(Sointu(merkki)!!, tahti, isku)
            }
            // rivinvaihto is set only on the fourth bar (index 3) of the bars the chords use, 0
            // to 7.
            return kappale.copy(
                tahdit = kappale.tahdit.mapIndexed { indeksi, tahti ->
                    if (indeksi == 3) tahti.copy(rivinvaihto = true) else tahti
                }
            )
        }

    val tuikiTuiki: Kappale
        get() {
            val text = "Tui-ki, tui-ki\n" +
                "t\u00e4h-t\u00f6-nen,\n" +
                "il-tai-sin\n" +
                "sua kat-se-len.\n" +
                "Kor-ke-al-la\n" +
                "lois-tat vaan,\n" +
                "kat-sot a-las\n" +
                "maa-il-maan."
            var kappale = uusiSointulehti("Tuiki tuiki t\u00e4ht\u00f6nen").copy(tekijä = "Kansanlaulu")
            kappale = kappale.asetaSanatRiveittäin(text, 0).first
            // This list repeats sointulehdenSoinnut entry for entry but is a separate value, so
            // editing one does not change the other piece.
            val soinnut = listOf(
                Triple(0, 0.0, "C"), Triple(1, 0.0, "F"), Triple(1, 2.0, "C"),
                Triple(2, 0.0, "F"), Triple(2, 2.0, "C"), Triple(3, 0.0, "G7"), Triple(3, 2.0, "C"),
                Triple(4, 0.0, "C"), Triple(4, 2.0, "F"), Triple(5, 0.0, "C"), Triple(5, 2.0, "G"),
                Triple(6, 0.0, "C"), Triple(6, 2.0, "F"), Triple(7, 0.0, "C"), Triple(7, 2.0, "G")
            )
            for ((tahti, isku, merkki) in soinnut) {
                kappale = kappale.sijoitaSointu(Sointu(merkki)!!, tahti, isku)
            }
            // As in twinkleTwinkle, only the bar at index 3 gets rivinvaihto; with fewer than four
            // bars mapIndexed never reaches that index and nothing changes.
            return kappale.copy(
                tahdit = kappale.tahdit.mapIndexed { indeksi, tahti ->
                    if (indeksi == 3) tahti.copy(rivinvaihto = true) else tahti
                }
            )
        }

    /**
     * Jaakko kulta kuvionuottina suomeksi tai englanniksi.
     */
    fun jaakkoKulta(englanniksi: Boolean): Kappale {
        // The flag selects the title, the lyrics and, below, the tekijä and sanoittaja credits,
        // while the notes and chords are the same for both languages.
        val nimi = if (englanniksi) "Are You Sleeping" else "Jaakko kulta"
        val runo = if (englanniksi) {
            "Are you sleep-ing,\n" +
                "are you sleep-ing,\n" +
                "Bro-ther John,\n" +
                "Bro-ther John?\n" +
                "Morn-ing bells are ring-ing,\n" +
                "morn-ing bells are ring-ing,\n" +
                "ding, dang, dong,\n" +
                "ding, dang, dong."
        } else {
            "Jaak-ko kul-ta,\n" +
                "Jaak-ko kul-ta!\n" +
                "He-r\u00e4\u00e4 jo,\n" +
                "he-r\u00e4\u00e4 jo\n" +
                "Kel-lo-ja-si soi-ta,\n" +
                "kel-lo-ja-si soi-ta\n" +
                "Pium, paum, poum.\n" +
                "Pium, paum, poum."
        }
        var kappale = uusiKuvionuotti(nimi)
            .copy(
                tekijä = if (englanniksi) "French folk song" else "Ranskalainen kansanlaulu",
                sanoittaja = if (englanniksi) "Traditional" else "Kansanperinne"
            )
        val q = Syöttöasetukset()
        val h = Syöttöasetukset(Kesto.puoli)
        val e = Syöttöasetukset(Kesto.kahdeksasosa)
        // Keeps the default duration but sets Oktaavi.pieni; it is used only for the g in tahti7.
        val alaG = Syöttöasetukset(oktaavi = Oktaavi.pieni)
        // Jokainen tahtipari toistuu kahdesti.
        val tahti1 = listOf(
            Sävelnimi.c to q,
            Sävelnimi.d to q,
            Sävelnimi.e to q,
            Sävelnimi.c to q
        )
        val tahti3 = listOf(
            Sävelnimi.e to q,
            Sävelnimi.f to q,
            Sävelnimi.g to h
        )
        val tahti5 = listOf(
            Sävelnimi.g to e,
            Sävelnimi.a to e,
            Sävelnimi.g to e,
            Sävelnimi.f to e,
            Sävelnimi.e to q,
            Sävelnimi.c to q
        )
        val tahti7 = listOf(
            Sävelnimi.c to q,
            Sävelnimi.g to alaG,
            Sävelnimi.c to h
        )
        var kohdistin = Kohdistin()
        // The eight lists give 4+4+3+3+6+6+3+3 = 32 notes, added in order with the cursor carried
        // between calls as in the properties above.
        for ((sävel, asetukset) in tahti1 + tahti1 + tahti3 + tahti3 + tahti5 + tahti5 + tahti7 + tahti7) {
            val tulos = kappale.lisääSävel(sävel, asetukset = asetukset, kohdistimeen = kohdistin)
            kappale = tulos.first
            kohdistin = tulos.second
        }
        kappale = kappale.asetaSanatRiveittäin(runo, 0).first
        // Bars 1, 3 and 5 get no chord; bar 6 has three placements at beats 0.0, 1.0 and 2.0, and
        // bar 7 has two, at 1.0 and 2.0.
        val soinnut = listOf(
            Triple(0, 0.0, "C"),
            Triple(2, 0.0, "C"),
            Triple(4, 0.0, "C"),
            Triple(6, 0.0, "C"),
            Triple(6, 1.0, "G"),
            Triple(6, 2.0, "C"),
            Triple(7, 1.0, "G"),
            Triple(7, 2.0, "C")
        )
        for ((tahti, isku, merkki) in soinnut) {
            kappale = kappale.sijoitaSointu(Sointu(merkki)!!, tahti, isku)
        }
        // As in the chord sheets, only the bar at index 3 is marked with rivinvaihto.
        return kappale.copy(
            tahdit = kappale.tahdit.mapIndexed { indeksi, tahti ->
                if (indeksi == 3) tahti.copy(rivinvaihto = true) else tahti
            }
        )
    }

    /**
     * Ohjeen sointulehtiesimerkki.
     */
    fun ohjeenSointulehti(englanniksi: Boolean): Kappale =
        if (englanniksi) {
            // twinkleTwinkle does not set sanoittaja, so it is set here, and likewise for
            // tuikiTuiki.
            twinkleTwinkle.copy(sanoittaja = "Traditional")
        } else {
            tuikiTuiki.copy(sanoittaja = "Kansanperinne")
        }

    /**
     * Jaakko kulta, jonka kaksi ensimmäistä tahtia kerrataan.
     */
    fun kertausmelodia(englanniksi: Boolean): Kappale = jaakkoKulta(englanniksi).kertaa(0..1)

    /**
     * Jaakko kulta kahdella raidalla: melodia ja bassoraita, jonka jokaisessa tahdissa on kokonuotti.
     */
    fun raitamelodia(englanniksi: Boolean): Kappale {
        // lisääRaita takes the two localized names shown and returns a pair, of which only the
        // piece is kept.
        val kappale = jaakkoKulta(englanniksi).lisääRaita(
            if (englanniksi) "Bass" else "Basso",
            if (englanniksi) "Melody" else "Melodia"
        ).first
        // A single d in Oktaavi.pieni with Kesto.koko; the same list instance is handed to every
        // bar.
        val basso = listOf(Sävel(Sävelnimi.d, Oktaavi.pieni, kesto = Kesto.koko))
        // asetaTapahtumat is called on each bar with index 1 and the one-note list, so every bar,
        // however many there are, gets the same bass event.
        return kappale.copy(
            tahdit = kappale.tahdit.map { tahti ->
                tahti.asetaTapahtumat(basso, 1)
            }
        )
    }
}
