/*
 * Turns a Kappale into a playback timeline measured in seconds. The factory walks the bars in
 * playing order. As it goes, it collects timed notes, accompaniment chords, event slots, bar
 * starts, chord changes and accompaniment beats. The query methods map a moment to a slot, bar,
 * chord change or beat with a binary search over these time-ordered lists. esisyöttö and
 * soivaLoppuosa derive count-in clicks and a shifted copy for playing from a given moment. The
 * extension properties give chord pitches as MIDI numbers.
 */
package com.jalvatro.figurenoter.ydin

import kotlin.math.abs

/** Soinnun sävelet MIDI-numeroina: pohjasävel ja rakenteen välit sen päälle. */
val Sointu.midit: List<Int>
    get() {
        // A chord without a structure has no pitches, so it yields an empty list.
        val rakenne = rakenne ?: return emptyList()
        val pohja = Korkeus(pohjasävel, Oktaavi.pieni, pohjanEtumerkki).midi
        // The root comes first, then every triad and added interval raised by its semitone count
        // above the root.
        return listOf(pohja) + (rakenne.kolmisointu + rakenne.lisät).map { pohja + it.puolisävelet }
    }

/** Poikkeavan bassosävelen MIDI-numero: pohjasävelen alapuolella, enintään oktaavin verran. */
val Sointu.bassoMidi: Int?
    get() {
        val poikkeus = basso ?: return null
        val pohja = Korkeus(pohjasävel, Oktaavi.pieni, pohjanEtumerkki).midi
        // Gives the non-negative distance down from the root class to the bass class. For example,
        // root C (0) with bass G (7) gives (0 − 7) % 12 = −7, then +12 = 5, so the bass sits 5
        // semitones below.
        val alas = ((pohjanLuokka - poikkeus.luokka) % 12 + 12) % 12
        // The same pitch class gives a full octave down, so the bass always ends up 1–12 semitones
        // below the root.
        return pohja - (if (alas == 0) 12 else alas)
    }

/** Soittamisen, toistotiedon ja seuraamisen ajallinen rakenne. */
class Aikajana private constructor(
    /** Kaikki soitettavat säveltapahtumat aikajärjestyksessä. */
    val sävelet: List<Soiva>,
    /** Kaikki säestyssoinnut aikajärjestyksessä. */
    val soinnut: List<SoivaSointu>,
    /** Kaikki tahdin sisäiset tapahtumapaikat. */
    val paikat: List<Paikka>,
    /** Tahtien alkuhetket sekunteina. */
    val tahtienAlut: Map<Int, Double>,
    private val alutJärjestyksessä: List<Pair<Int, Double>>,
    /** Koko soittojärjestyksen kesto sekunteina. */
    val kokonaiskesto: Double,
    /** Kaikki säestyssoinnun vaihtumiset aikajärjestyksessä. */
    val sointuvaihdot: List<Sointuvaihto>,
    /** Ajoitetut säestysiskut. */
    val säestysiskut: List<Säestysisku>,
    /** Metronomin naksut. */
    val naksut: List<Naksu>,
    /** Rajattu tempo neljäsosina minuutissa. */
    val tempo: Double,
    val tahtilaji: Tahtilaji,
    /** Tahtilajin yhden iskun kesto sekunteina. */
    val iskunKesto: Double,
    /** Esisyötön (yhden tahdin) kesto sekunteina. */
    val esisyötönKesto: Double,
    /** Kohotahdin alkuhetki ja alkusiirtymä sekunteina. */
    private val kohotahti: Pair<Double, Double>? = null
) {
    /** Kertoo, minkä tapahtumapaikan tapahtuma on käynnissä annetulla hetkellä. */
    fun paikka(hetkellä: Double): Paikka? {
        // Moments outside [0, kokonaiskesto) have no slot.
        if (hetkellä < 0 || hetkellä >= kokonaiskesto) return null
        // The 1e-9 tolerance lets a moment exactly at a slot start count as started despite
        // floating error. The search assumes paikat is ordered by alku.
        val viimeinenAlkanut = viimeinen(paikat.size) { paikat[it].alku <= hetkellä + 1e-9 }
        // If the latest started slot has already ended, as in a bar longer than its events, the
        // result is null.
        return viimeinenAlkanut?.let { indeksi ->
            if (hetkellä < paikat[indeksi].alku + paikat[indeksi].kesto) paikat[indeksi] else null
        }
    }

    /** Annetulla hetkellä soiva tahti. */
    fun tahti(hetkellä: Double): Int? = soivaTahti(hetkellä)?.first

    /** Viimeisin hetkeen mennessä alkanut tahti ja sen alkuhetki. */
    private fun soivaTahti(hetkellä: Double): Pair<Int, Double>? {
        if (hetkellä < 0 || hetkellä >= kokonaiskesto) return null
        // alutJärjestyksessä has one entry per played bar occurrence, so a repeated bar is found
        // at its current pass, whereas tahtienAlut keeps only the first start.
        val indeksi = viimeinen(alutJärjestyksessä.size) {
            alutJärjestyksessä[it].second <= hetkellä + 1e-9
        } ?: return null
        return alutJärjestyksessä[indeksi]
    }

    /**
     * Returns the index into sointuvaihdot of the latest change started by this moment, not the
     * Sointu itself. The result is null before the first change.
     */
    fun sointu(hetkellä: Double): Int? {
        if (hetkellä < 0 || hetkellä >= kokonaiskesto) return null
        val viimeinenAlkanut = viimeinen(sointuvaihdot.size) {
            sointuvaihdot[it].alku <= hetkellä + 1e-9
        }
        return viimeinenAlkanut
    }

    /** Tahti ja iskun järjestysnumero kuljetun hetken kohdalla. */
    fun isku(hetkellä: Double): Iskukohta? {
        // Counts the beat within whichever bar is playing at this moment.
        val (tahti, alku) = soivaTahti(hetkellä) ?: return null
        return isku(hetkellä, tahti, alku)
    }

    /** Annetussa tahdissa meneillään olevan iskun järjestysnumero (0-alkuinen). */
    fun isku(hetkellä: Double, tahdissa: Int): Iskukohta? {
        // Outside the playing range, falls back to the requested bar's first start; a bar that
        // never plays gives null.
        val (soivaTahti, soivanAlku) = soivaTahti(hetkellä) ?: Pair(tahdissa, tahtienAlut[tahdissa] ?: return null)
        // A bar other than the one playing is measured from its first start, so the beat number
        // can lie outside that bar's beats.
        val alku = if (tahdissa == soivaTahti) soivanAlku else (tahtienAlut[tahdissa] ?: return null)
        return isku(hetkellä, tahdissa, alku)
    }

    private fun isku(hetkellä: Double, tahti: Int, alku: Double): Iskukohta {
        // Only bar 0 adds the pickup offset, because a pickup begins partway into its bar. For
        // example, at tempo 120 with quarter-note beats of 0.5 s and a 1.5 s offset, the moment
        // 0.2 gives (0.2 + 1.5) / 0.5 = 3.4, which is beat 3.
        val siirtymä = if (tahti == 0) kohotahti?.second ?: 0.0 else 0.0
        // The 1e-9 keeps a moment exactly on a beat boundary from truncating to the previous beat.
        val isku = ((hetkellä - alku + siirtymä + 1e-9) / iskunKesto).toInt()
        return Iskukohta(tahti, isku)
    }

    /** Esisyötön kesto ja naksut, kun soitto alkaa annetusta hetkestä. */
    fun esisyöttö(alkaen: Double): Esisyöttö {
        // One click per beat of a full bar, numbered from 1.
        val kokoTahti = (0 until tahtilaji.iskuja).map { Naksu(it * iskunKesto, it + 1) }
        val kohotahti = this.kohotahti
        // Kohotahdin alusta soitettaessa esisyöttö mitoitetaan kohotahdin alkusiirtymän mukaan;
        // alle kahden iskun siirtymän eteen tulee vielä koko tahti.
        if (kohotahti != null && abs(alkaen - kohotahti.first) < 1e-9 && kohotahti.second > 1e-9) {
            // Rounds the offset up to whole beats. With 0.5 s beats, a 1.5 s offset gives 2 + 1 =
            // 3 clicks, and a 0.4 s offset gives 1 click.
            val määrä = ((kohotahti.second - 1e-9) / iskunKesto).toInt() + 1
            val osa = (0 until määrä).map { Naksu(it * iskunKesto, it + 1) }
            // With two or more clicks, the count-in lasts exactly the pickup offset, so the pickup
            // starts right after the last partial beat.
            if (määrä >= 2) return Esisyöttö(kohotahti.second, osa)
            // A single click is preceded by a full bar. For 4/4 with 0.5 s beats and a 0.4 s
            // offset, the count-in lasts 2.0 + 0.4 = 2.4 s, with clicks 1–4 at 0–1.5 and click 1
            // again at 2.0.
            return Esisyöttö(
                esisyötönKesto + kohotahti.second,
                kokoTahti + osa.map { Naksu(it.alku + esisyötönKesto, it.numero) }
            )
        }
        // Any other start, or a timeline without a pickup, gets one plain bar of clicks.
        return Esisyöttö(esisyötönKesto, kokoTahti)
    }

    /**
     * Same timeline with only the clicks replaced.
     */
    fun naksuilla(naksut: List<Naksu>): Aikajana = Aikajana(
        sävelet, soinnut, paikat, tahtienAlut, alutJärjestyksessä, kokonaiskesto, sointuvaihdot,
        säestysiskut, naksut, tempo, tahtilaji, iskunKesto, esisyötönKesto, kohotahti
    )

    /**
     * Annetusta hetkestä soiva loppuosa siirrettynä alkamaan esisyötön jälkeen.
     * Kesken soivat sävelet lyhennetään; liian lyhyiksi jäävät jätetään pois.
     */
    fun soivaLoppuosa(alkaen: Double, esisyöttö: Boolean): Aikajana {
        // Without a count-in the material is not shifted.
        val laskenta = if (esisyöttö) esisyöttö(alkaen) else Esisyöttö(0.0, emptyList())
        val siirto = laskenta.kesto

        // Events starting at or after alkaen move by siirto − alkaen. Events still sounding start
        // at siirto with their remaining length, unless less than uusintaRaja remains. For
        // example, with alkaen 10 and siirto 2, a note at 9.5 lasting 1.0 becomes start 2 with
        // length 0.5, while a note at 9.0 lasting 1.1 is dropped.
        fun karsi(alku: Double, kesto: Double): Pair<Double, Double>? {
            val loppu = alku + kesto
            return when {
                alku >= alkaen - 1e-9 -> alku - alkaen + siirto to kesto
                loppu - alkaen < uusintaRaja - 1e-9 -> null
                else -> siirto to (loppu - alkaen)
            }
        }

        // The copy has no slots, bar starts, chord changes or accompaniment beats, so paikka,
        // tahti, sointu and both isku queries on it return null. Its length is the remaining time
        // plus the count-in.
        return Aikajana(
            sävelet = sävelet.mapNotNull { s ->
                karsi(s.alku, s.kesto)?.let { (a, k) -> s.copy(alku = a, kesto = k) }
            },
            soinnut = soinnut.mapNotNull { s ->
                karsi(s.alku, s.kesto)?.let { (a, k) -> s.copy(alku = a, kesto = k) }
            },
            paikat = emptyList(), tahtienAlut = emptyMap(), alutJärjestyksessä = emptyList(),
            kokonaiskesto = maxOf(0.0, kokonaiskesto - alkaen) + siirto,
            sointuvaihdot = emptyList(), säestysiskut = emptyList(), naksut = laskenta.naksut,
            tempo = tempo, tahtilaji = tahtilaji, iskunKesto = iskunKesto,
            esisyötönKesto = esisyötönKesto, kohotahti = kohotahti
        )
    }

    /** Tahti ja sen sisällä soitettava indeksi. */
    data class Paikka(val tahti: Int, val indeksi: Int, val alku: Double, val kesto: Double)

    /**
     * A chord change with its bar, start and length in seconds.
     */
    data class Sointuvaihto(val sointu: Sointu, val tahti: Int, val alku: Double, val kesto: Double)

    /** Yksi ajoitettu säestysisku. */
    data class Säestysisku(val sointu: Sointu, val osa: Säestysosa, val alku: Double, val kesto: Double)

    /**
     * A bar index and a 0-based beat within it.
     */
    data class Iskukohta(val tahti: Int, val isku: Int)

    /** Metronomin naksu: alkuhetki ja iskun numero. */
    data class Naksu(val alku: Double, val numero: Int)

    /**
     * Count-in length in seconds and clicks timed from the count-in's own start.
     */
    data class Esisyöttö(
        val kesto: Double,
        val naksut: List<Naksu>
    )

    /**
     * One note: MIDI pitch, start and length in seconds, track, instrument and relative volume.
     */
    data class Soiva(
        val midi: Int,
        val alku: Double,
        val kesto: Double,
        val raita: Int = 0,
        val soitin: Soitin = Soitin.piano,
        val voimakkuus: Double = 1.0
    )

    /**
     * The pitches of one accompaniment beat with its start and length in seconds.
     */
    data class SoivaSointu(val midit: List<Int>, val alku: Double, val kesto: Double)

    companion object {
        /**
         * alku and loppu are in quarter notes from the bar start, not seconds.
         */
        private data class Sointuväli(val sointu: Sointu, val alku: Double, val loppu: Double)

        /**
         * A beat piece in quarter notes from the bar start, with its beat number.
         */
        data class Lyönti(val alku: Double, val loppu: Double, val isku: Int)

        /**
         * Walks the bars in playing order, advancing a running time in seconds. Melody, other
         * tracks and accompaniment are laid out bar by bar.
         */
        operator fun invoke(
            kappale: Kappale,
            tempo: Double? = null,
            alkaen: Int = 0,
            // null: kaikki raidat ovat mukana.
            raidat: Set<Int>? = null,
            säestysvaihe: Säestysvaihe = Säestysvaihe.oletus,
            säestysrytmi: Säestysrytmi = Säestysrytmi.oletus
        ): Aikajana {
            /**
             * Uses the explicit tempo first, then the piece's own, then 100, clamped by
             * Tempo.rajattu.
             */
            val tempo = Tempo.rajattu(tempo ?: kappale.tempo ?: 100.0)
            /**
             * Quarter-note length in seconds; at 100 it is 0.6 s.
             */
            val neljäsosa = 60.0 / tempo
            /**
             * A pickup applies only when playing from bar 0. Its offset is converted from quarters
             * to seconds.
             */
            val kohotahti = if (kappale.onKohotahti && alkaen == 0) 0.0 to kappale.alkusiirtymä(0) * neljäsosa else null
            val sävelet = mutableListOf<Soiva>()
            val soinnut = mutableListOf<SoivaSointu>()
            val paikat = mutableListOf<Paikka>()
            val tahtienAlut = mutableMapOf<Int, Double>()
            val alutJärjestyksessä = mutableListOf<Pair<Int, Double>>()
            val sointuvaihdot = mutableListOf<Sointuvaihto>()
            val säestysiskut = mutableListOf<Säestysisku>()
            var hetki = 0.0
            var edellinenSointu: Sointu? = null

            /**
             * Repeated bars appear again in the playing order, so each pass gets its own times.
             */
            for (tahtiNumero in kappale.soittojärjestys(alkaen)) {
                val tahti = kappale.tahdit[tahtiNumero]
                val tahdinAlku = hetki
                // tahtienAlut keeps a bar's first pass only.
                if (!tahtienAlut.containsKey(tahtiNumero)) tahtienAlut[tahtiNumero] = tahdinAlku
                alutJärjestyksessä.add(tahtiNumero to tahdinAlku)
                // Raidan 0 tapahtumat määräävät paikat ja etenemisen tahdin sisällä.
                tahti.tapahtumat.forEachIndexed { indeksi, tapahtuma ->
                    val leveys = tapahtuma.leveys * neljäsosa
                    // Every track 0 event gets a slot, even when track 0 is filtered out of
                    // playback.
                    paikat.add(Paikka(tahtiNumero, indeksi, hetki, leveys))
                    // Track 0 notes are played when raidat is null or contains 0.
                    if (tapahtuma is Sävel && (raidat?.contains(0) ?: true)) {
                        sävelet.add(
                            Soiva(tapahtuma.midi, hetki, leveys, 0, kappale.raidanSoitin(0), kappale.raidanVoimakkuus(0))
                        )
                    }
                    hetki += leveys
                }
                // The other tracks each start from the bar start on their own clock and never move
                // hetki.
                for (raita in 1 until maxOf(1, kappale.raitoja)) {
                    if (raidat != null && raita !in raidat) continue
                    var raitaHetki = tahdinAlku
                    for (tapahtuma in tahti.tapahtumat(raita)) {
                        val leveys = tapahtuma.leveys * neljäsosa
                        if (tapahtuma is Sävel) {
                            sävelet.add(
                                Soiva(tapahtuma.midi, raitaHetki, leveys, raita, kappale.raidanSoitin(raita), kappale.raidanVoimakkuus(raita))
                            )
                        }
                        raitaHetki += leveys
                    }
                }

                // The bar lasts the longer of its expected and actual length. A short bar still
                // takes its full time, and an overfull one takes its content length.
                val tahdinNeljäsosat = maxOf(kappale.odotettuKesto(tahtiNumero), tahti.pituus)
                // Resets hetki from the bar start, overriding what track 0's events added.
                hetki = tahdinAlku + tahdinNeljäsosat * neljäsosa

                // Each change lasts until the next change or the bar end. Changes at 0 and 2 in a
                // 4-quarter bar give [0,2) and [2,4). Zero-length changes, such as duplicates on
                // the same beat or changes past the bar end, are skipped.
                val järjestetyt = tahti.soinnut.sortedBy { it.isku }
                val välit = järjestetyt.mapIndexedNotNull { indeksi, vaihto ->
                    val loppuu = järjestetyt.getOrNull(indeksi + 1)?.isku ?: tahdinNeljäsosat
                    val kesto = maxOf(0.0, loppuu - vaihto.isku) * neljäsosa
                    if (kesto <= 0) return@mapIndexedNotNull null
                    sointuvaihdot.add(Sointuvaihto(vaihto.sointu, tahtiNumero, tahdinAlku + vaihto.isku * neljäsosa, kesto))
                    Sointuväli(vaihto.sointu, vaihto.isku, loppuu)
                }
                // Edellisen tahdin sointu jatkuu tahdin alusta ensimmäiseen sointuun asti.
                val jatkuva = edellinenSointu
                // If the rhythm carries chords and the bar has no change at its start (or none at
                // all), the previous chord fills the bar from 0 up to the first change or the bar
                // end.
                val jatkuvaVälit = if (säestysrytmi.jatkaaSointua && jatkuva != null &&
                    (välit.firstOrNull()?.alku ?: Double.POSITIVE_INFINITY) > 1e-9
                ) {
                    listOf(Sointuväli(jatkuva, 0.0, välit.firstOrNull()?.alku ?: tahdinNeljäsosat)) + välit
                } else {
                    välit
                }
                // A bar without changes keeps the previous chord for the next bar.
                edellinenSointu = jatkuvaVälit.lastOrNull()?.sointu ?: edellinenSointu

                // The start offset, in quarters, aligns beat numbers in a pickup bar.
                val siirto = kappale.alkusiirtymä(tahtiNumero)
                for (väli in jatkuvaVälit)
                    for (isku in iskut(väli.alku, väli.loppu, säestysrytmi,
                        kappale.tahtilaji.isku, siirto)) {
                        // The accompaniment part is chosen from the beat number and the beats per
                        // bar.
                        val osa = säestysrytmi.osa(isku.isku, kappale.tahtilaji.iskuja)
                        val alku = tahdinAlku + isku.alku * neljäsosa
                        val kesto = (isku.loppu - isku.alku) * neljäsosa
                        säestysiskut.add(Säestysisku(väli.sointu, osa, alku, kesto))
                        val midit = väli.sointu.midit(osa, säestysvaihe)
                        // A chord with no pitches for this part still gets a Säestysisku but no
                        // SoivaSointu.
                        if (midit.isNotEmpty()) soinnut.add(SoivaSointu(midit, alku, kesto))
                    }
            }

            /**
             * Notes from separate tracks were appended per bar, so they are sorted by start;
             * sortBy is stable for equal starts.
             */
            sävelet.sortBy { it.alku }
            /**
             * The total length is the end of the last bar. The beat and count-in lengths are
             * converted to seconds.
             */
            return Aikajana(sävelet, soinnut, paikat, tahtienAlut,
                alutJärjestyksessä, hetki,
                sointuvaihdot, säestysiskut, emptyList(),
                tempo, kappale.tahtilaji, kappale.tahtilaji.isku * neljäsosa,
                kappale.tahtilaji.kesto * neljäsosa, kohotahti
            )
        }

        /**
         * Splits [alku, loppu) at beat boundaries when the rhythm plays per beat; otherwise it
         * yields one piece. With a beat of 1, offset 0, alku 0.5 and loppu 3, the pieces are
         * (0.5,1,0), (1,2,1) and (2,3,2). A nonzero offset moves the boundaries to k·iskunPituus −
         * siirtymä.
         */
        internal fun iskut(alku: Double, loppu: Double, rytmi: Säestysrytmi, iskunPituus: Double,
                           siirtymä: Double): List<Lyönti> {
            val kohdat = mutableListOf(alku)
            if (rytmi.iskuittain) {
                // Väli jaetaan iskujen rajoista.
                var seuraava = (laskeIsku(siirtymä, iskunPituus, alku) + 1) * iskunPituus - siirtymä
                // The 1e-9 avoids a zero-length piece ending exactly at loppu.
                while (seuraava < loppu - 1e-9) {
                    kohdat.add(seuraava)
                    seuraava += iskunPituus
                }
            }
            return kohdat.indices.map { indeksi ->
                Lyönti(
                    alku = kohdat[indeksi],
                    loppu = kohdat.getOrElse(indeksi + 1) { loppu },
                    isku = laskeIsku(siirtymä, iskunPituus, kohdat[indeksi])
                )
            }
        }

        /** Binäärihaku: viimeinen indeksi, jolla alkanut on tosi, tai null. */
        private fun viimeinen(määrä: Int, alkanut: (Int) -> Boolean): Int? {
            // Requires the predicate to hold for a prefix of the indices and fail afterwards.
            var ala = 0
            var ylä = määrä
            while (ala < ylä) {
                val keski = (ala + ylä) / 2
                if (alkanut(keski)) ala = keski + 1 else ylä = keski
            }
            // With starts [0,1,2] at moment 1.5, the loop ends with ala = 2 and returns 1; an
            // empty list or a false first index gives null.
            return if (ala > 0) ala - 1 else null
        }

        /** Hetki t muunnettuna tempolta tempo tempolle uusiTempo. */
        fun vastaavaHetki(t: Double, tempo: Double, uusiTempo: Double): Double =
            t * Tempo.rajattu(tempo) / Tempo.rajattu(uusiTempo)

        /** Kohdan iskun numero alkusiirtymä huomioiden. */
        private fun laskeIsku(siirtymä: Double, iskunPituus: Double, kohta: Double): Int =
            ((kohta + siirtymä + 1e-9) / iskunPituus).toInt()

        /** Tätä lyhyemmäksi (sekunteina) jäävä kesken soiva osa jätetään loppuosasta pois. */
        const val uusintaRaja = 0.15
    }
}
