/*
 * Computes and queries the layout of one bar. laske walks a Tahti's events to give each a start
 * beat and x position, stacks the melody, syllable, extra-track and chord bands vertically, and
 * places the chord names. The resulting instance converts between x and beat through isku and x:
 * it interpolates inside paikat and extrapolates by yksikkö outside them. tavurivit and tavunKoko
 * wrap syllables and shrink their font. levitä spreads chords apart. A non-null ruutu gives the
 * bar a fixed width and switches on wrapping and chord spreading. Callers size the syllable band
 * by passing laske a row count, for example one from tekstirivejä.
 */
package com.jalvatro.figurenoter.ydin

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Yhden tahdin sijoittelu: tapahtumapaikat eri raidoilla, sointupaikat ja tekstipalat.
 */
data class Tahtiasettelu(
    val indeksi: Int,
    val x: Double,
    val y: Double,
    val leveys: Double,
    val korkeus: Double,
    /** px / isku. */
    val yksikkö: Double,
    val epävarma: Boolean,
    /** Ensimmäisen paikan x-koordinaatti. */
    val sisennys: Double = 6.0,

    /** Tahti aloittaa kertauksen. */
    val kertausAlkaa: Boolean = false,
    val kertausLoppuu: Int? = null,
    val maali: Int? = null,
    /** Maali alkaa tästä tahdista. */
    val maaliAlkaa: Boolean = false,
    /** Maali päättyy tähän tahtiin. */
    val maaliLoppuu: Boolean = false,

    /** Sävelraidan y-koordinaatti lohkon sisällä; `null` kun melodiaa ei näytetä. */
    val sävelraitaY: Double?,
    /** Tavuraidan y-koordinaatti lohkon sisällä. */
    val tavuraitaY: Double,
    /** Tavuraidan korkeus lohkon sisällä. */
    val tavuraitaKorkeus: Double = 22.0,
    /** Sointuraidan y-koordinaatti lohkon sisällä. */
    val sointuraitaY: Double,
    val tekstipalat: List<Tekstipala> = emptyList(),
    val paikat: List<Paikka>,
    val lisäkaistat: List<Raitakaista>,
    val soinnut: List<Sointupaikka>,
    val kestoselitys: String? = null
) {

    val id: Int get() = indeksi

    /**
     * One-based number: indeksi 4 gives numero 5.
     */
    val numero: Int get() = indeksi + 1

    /** Tapahtuman paikka raidalla. */
    data class Paikka(
        val indeksi: Int,
        val tapahtuma: Tapahtuma,
        val isku: Double,
        val x: Double,
        val leveys: Double,
        val tavurivit: List<String> = emptyList(),
        val tavuKoko: Double = 13.0
    )

    /** Raidan kaista ja sen paikat. */
    data class Raitakaista(
        val raita: Int,
        val y: Double,
        val paikat: List<Paikka>
    )

    /** Soinnun paikka tahdissa. */
    data class Sointupaikka(
        val sointu: Sointu,
        val isku: Double,
        val x: Double,
        val leveys: Double,
        val nimenLeveys: Double,
        val tapa: Sijoittelutapa = Sijoittelutapa.iskulle,
        /** Montako samaan iskuun kohdistuvaa soinnunnimeä edeltää — tunnisteen osa. */
        val toisto: Int = 0
    ) {

        /** Tunniste, joka erottaa saman iskun soinnut toisistaan. */
        val tunniste: Sointutunniste get() = Sointutunniste(isku, toisto)
    }

    /** Soinnun tunniste: isku ja toisto. */
    data class Sointutunniste(val isku: Double, val toisto: Int)

    /** Raidan kaista; raita 0 on sävelraita. */
    fun kaista(raita: Int): Raitakaista? {
        /**
         * Track 0 has no stored band. It is built here from sävelraitaY and the main paikat, so it
         * is null whenever sävelraitaY is null.
         */
        if (raita == 0) return sävelraitaY?.let { Raitakaista(0, it, paikat) }
        /**
         * Returns null when no extra band carries that track number.
         */
        return lisäkaistat.firstOrNull { it.raita == raita }
    }

    /** Kohdan x iskuluku tahdin sisällä. */
    fun isku(x: Double): Double {
        // Takes the first place whose right edge lies past x. If x is inside that place, the
        // result is interpolated over the event's beat length. For example, a place at x 10, width
        // 40, isku 1 and tapahtuma.leveys 2 maps x 30 to 1 + 20/40·2 = 2.0.
        val paikka = paikat.firstOrNull { x < it.x + it.leveys }
        if (paikka != null && x >= paikka.x) return paikka.isku + (x - paikka.x) / paikka.leveys * paikka.tapahtuma.leveys
        // Otherwise the result is extrapolated from the bar start when x < sisennys, and from the
        // end of the last place in every other case. With sisennys 6 and yksikkö 20, x 0 gives
        // −0.3.
        val (isku, xAlku) = perusta(x < sisennys)
        return isku + (x - xAlku) / yksikkö
    }

    /** Iskun x-koordinaatti tahdin sisällä. */
    fun x(isku: Double): Double {
        // Mirrors isku(x) in beat space. With the same place as above, beat 1.5 gives 10 +
        // 0.5/2·40 = 20.
        val paikka = paikat.firstOrNull { isku < it.isku + it.tapahtuma.leveys }
        if (paikka != null && isku >= paikka.isku) return paikka.x + (isku - paikka.isku) / paikka.tapahtuma.leveys * paikka.leveys
        // Beats before 0 are extrapolated from (0, sisennys). All other beats outside the places
        // are extrapolated from the end of the last place.
        val (isku0, x0) = perusta(isku < 0)
        return x0 + (isku - isku0) * yksikkö
    }

    /** Perusta (isku, x) viimeisen paikan perästä — tai alusta, jos etsitään alkua edeltävää kohtaa tai paikkoja ei ole. */
    private fun perusta(ennen: Boolean): Pair<Double, Double> {
        val viimeinen = paikat.lastOrNull()
        // The end of the last place is its beat plus beat length, paired with its x plus width.
        if (!ennen && viimeinen != null) {
            return (viimeinen.isku + viimeinen.tapahtuma.leveys) to (viimeinen.x + viimeinen.leveys)
        }
        return 0.0 to sisennys
    }

    /**
     * Packs the chord's beat, syllable anchor and share into a Sointusijoitus so that both chord
     * paths share one resolution order.
     */
    internal fun soinnunX(sointu: Tahdinsointu, mitoitus: Leveys): Double =
        x(Sointusijoitus(sointu.isku, sointu.tavuankkuri, sointu.osuus), mitoitus)

    /** Sijoituksen x: tavuankkurin tekstikohta, osuus tahdin leveydestä tai iskun kohta. */
    fun x(sijoitus: Sointusijoitus, mitoitus: Leveys): Double {
        val ankkuri = sijoitus.tavuankkuri
        // The anchor is used only when flowing text pieces exist and Tekstirivitys.x returns a
        // position. If it does not, the code falls through.
        if (ankkuri != null && tekstipalat.isNotEmpty()) {
            Tekstirivitys.x(tekstipalat, ankkuri, mitoitus)?.let { return it.x }
        }
        // The share is a fraction of the whole bar width: 0.5 of width 200 gives 100.
        sijoitus.osuus?.let { return it * leveys }
        return x(sijoitus.isku)
    }

    /** Viimeinen paikka, joka alkaa kohdasta x tai sen vasemmalta puolelta; muuten ensimmäinen. */
    fun paikka(x: Double): Paikka? = paikat.lastOrNull { it.x <= x } ?: paikat.firstOrNull()

    /**
     * The gap between chords is sointuväli when levitä pulls them left from the bar end.
     * työnnäOikealle uses a literal 2.
     */
    companion object {
        /** Soinnunnimien vähimmäisväli. */
        const val sointuväli = 2.0

        /** Mitä tekstille jää, kun tahdin sisennykset vähennetään ruudusta. */
        internal fun tekstinLeveys(tahti: Tahti, ruutu: Double): Double {
            // ruutu 200 with indents 6 and 4 leaves 190.
            return ruutu - tahti.alkusisennys - tahti.loppusisennys
        }

        /**
         * Tapahtuman tavu riveiksi; koko pienennetään, jos rivit eivät mahdu.
         */
        internal fun tavurivit(
            tapahtuma: Tapahtuma, leveys: Double,
            rivitä: Boolean, mitoitus: Leveys
        ): Tavurivit {
            val koko = mitoitus.tavuKoko
            val tavu = tapahtuma.tavu
            // A null or empty syllable gives no rows, at the base size.
            if (tavu.isNullOrEmpty()) return Tavurivit(emptyList(), koko)
            // Without wrapping, the syllable stays as a single row at the base size, even if it is
            // wider than the place.
            if (!rivitä) return Tavurivit(listOf(tavu), koko)
            // Keeps 2 px of slack inside the place.
            val tila = leveys - 2
            val sanoittain = Tekstirivitys.rivitä(tavu, tila, mitoitus, false)
            val pienennetty = tavunKoko(sanoittain, tila, mitoitus)
            // The first split (rivitä called with false) is kept whenever some size of 10 or more
            // makes every row fit.
            if (pienennetty != null) return Tavurivit(sanoittain, pienennetty)
            // If nothing fits, eighth notes keep that split at size 10. Other durations are split
            // again by the default rivitä call at the base size.
            if (tapahtuma.kesto == Kesto.kahdeksasosa) return Tavurivit(sanoittain, 10.0)
            return Tavurivit(Tekstirivitys.rivitä(tavu, tila, mitoitus), koko)
        }

        /** Suurin koko kymmenyksen tarkkuudella, jolla rivit mahtuvat — `null`, jos ei mahdu 10:lläkään. */
        internal fun tavunKoko(rivit: List<String>, tila: Double, mitoitus: Leveys): Double? {
            // Measures every row at a candidate size. An empty row list always fits.
            fun mahtuu(koko: Double): Boolean {
                val m = mitoitus.koolla(koko)
                return rivit.all { m.tekstinLeveys(it) <= tila }
            }

            if (mahtuu(mitoitus.tavuKoko)) return mitoitus.tavuKoko
            // The widest row is measured at the base size, so the scaling below starts from a
            // proportional estimate.
            val leveimmät = rivit.maxOfOrNull { mitoitus.tekstinLeveys(it) } ?: 0.0
            // Gives up when there is no room or nothing measurable.
            if (tila <= 0 || leveimmät <= 0) return null
            // Size in tenths, scaled by room over width. Base 13, room 45 and widest 52 give
            // floor(112.5) = 112, so the first try is 11.2.
            var kymmenykset = floor(mitoitus.tavuKoko * tila / leveimmät * 10).toInt()
            val alaraja = (10.0 * 10).roundToInt()
            // Steps down one tenth at a time until the rows fit or the size drops below 10.0 (100
            // tenths).
            while (kymmenykset >= alaraja && !mahtuu(kymmenykset / 10.0)) kymmenykset--
            return if (kymmenykset >= alaraja) kymmenykset / 10.0 else null
        }

        /** Tekstirivien määrä: virtaava teksti mitataan rivitettynä tahdin leveyteen, muulloin eniten rivejä vaativan tapahtuman mukaan. */
        fun tekstirivejä(
            tahti: Tahti,
            ruutu: Double,
            yksikkö: Double,
            virtaava: Boolean,
            mitoitus: Leveys
        ): Int {
            // Flowing text is counted as the lines produced by laying out all events across the
            // text width of the bar.
            if (virtaava) {
                return Tekstirivitys.rivejä(
                    Tekstirivitys.asettele(tahti.tapahtumat, tekstinLeveys(tahti, ruutu), mitoitus)
                )
            }
            // Otherwise each event is wrapped at its own width of leveys·yksikkö.
            val rivit = tahti.tapahtumat.map {
                tavurivit(it, it.leveys * yksikkö, true, mitoitus).rivit.size
            }
            // At least one row, including for a bar with no events.
            return max(rivit.maxOrNull() ?: 1, 1)
        }

        /** Siirtää soinnut oikealle niin, etteivät ne mene päällekkäin eivätkä ala ennen kohtaa `alkaen`. */
        private fun työnnäOikealle(tulos: MutableList<Sointupaikka>, alkaen: Double) {
            // Each chord is moved so that it starts no earlier than 2 px past the end of the
            // previous one. Chords at x 10 (width 30) and x 20 end up at 10 and 42.
            var alku = alkaen
            for (k in tulos.indices) {
                tulos[k] = tulos[k].copy(x = max(tulos[k].x, alku))
                alku = tulos[k].x + tulos[k].leveys + 2
            }
        }

        /**
         * Levittää soinnut x:n mukaan järjestettyinä niin, etteivät ne mene päällekkäin eivätkä yli tahdin lopun.
         */
        fun levitä(
            soinnut: List<Sointupaikka>, leveys: Double, loppu: Double
        ): List<Sointupaikka> {
            // Chords are ordered by x before spreading, so the result order can differ from the
            // input order.
            val tulos = soinnut.withIndex().sortedBy { it.value.x }.map { it.value }.toMutableList()
            if (tulos.isEmpty()) return tulos
            // The first pass removes overlaps only and sets no left bound.
            työnnäOikealle(tulos, Double.NEGATIVE_INFINITY)
            var raja = leveys - loppu
            // Right to left, each chord is capped so that it ends by leveys − loppu and leaves
            // sointuväli before its right neighbour. Width 100, loppu 4 and a chord at 90 of width
            // 20 gives 76.
            for (k in tulos.indices.reversed()) {
                tulos[k] = tulos[k].copy(x = min(tulos[k].x, raja - tulos[k].leveys))
                raja = tulos[k].x - sointuväli
            }
            // The final pass stops chords from starting before 0. When the chords cannot all fit,
            // this left bound wins and chords may run past the end.
            työnnäOikealle(tulos, 0.0)
            return tulos
        }

        internal fun laske(
            indeksi: Int, tahti: Tahti, x: Double, y: Double, yksikkö: Double,
            tavuleveydet: List<Double> = emptyList(), korkeus: Double,
            lisäraitoja: Int, näkymä: Näkymä,
            epävarma: Boolean, mitoitus: Leveys,
            edellinen: Tahti? = null, seuraava: Tahti? = null, ruutu: Double? = null,
            tekstirivejä: Int = 1
        ): Tahtiasettelu {
            // With a fixed width, tavuleveydet is ignored and the width comes from ruutu.
            val tasainen = ruutu != null
            val omatTavuleveydet = if (tasainen) emptyList() else tavuleveydet
            val leveys = ruutu ?: Rivitys.tahdinLeveys(tahti, yksikkö, omatTavuleveydet)
            val sisennys = tahti.alkusisennys
            val leveydet = Rivitys.paikkojenLeveydet(tahti, yksikkö, omatTavuleveydet)
            // Flowing text applies only to fixed-width bars that hide the melody. In that case the
            // syllables become whole-bar text pieces rather than per-place rows.
            val virtaava = tasainen && !näkymä.näytäMelodia
            // Bands from the top: melody at 0, then syllables at 42 (or 0 without melody) at 22 px
            // per row, then 42 px per extra track, then chords. With melody shown, 2 rows and 1
            // extra track: syllables at 42, the extra track at 86, chords at 128.
            val tavuraitaY = if (näkymä.näytäMelodia) 42.0 else 0.0
            val tavuraitaKorkeus = 22.0 * max(tekstirivejä, 1)
            val tekstipalat = if (!virtaava) emptyList()
            else Tekstirivitys.asettele(tahti.tapahtumat, tekstinLeveys(tahti, leveys), mitoitus)
                .map { it.copy(x = it.x + sisennys) }
            val lisäAlku = tavuraitaY + tavuraitaKorkeus
            // Extra tracks are numbered from 1. Their x positions come from cumulative beats ×
            // yksikkö, not from the Rivitys widths used for the main track.
            val lisäkaistat = (0 until lisäraitoja).map { n ->
                Raitakaista(
                    raita = n + 1, y = lisäAlku + n * 42.0,
                    paikat = laskePaikat(
                        yksikkö, sisennys, virtaava, mitoitus, tasainen, tahti.tapahtumat(n + 1)
                    )
                )
            }
            var isku = 0.0
            var px = sisennys
            // Each main place starts at the running beat and pixel totals. leveydet needs an entry
            // for every event.
            val paikat = tahti.tapahtumat.mapIndexed { i, tapahtuma ->
                val tavu = paikanTavurivit(virtaava, mitoitus, tasainen, tapahtuma, leveydet[i])
                val paikka = Paikka(
                    i, tapahtuma, isku, px, leveydet[i],
                    tavuKoko = tavu.koko, tavurivit = tavu.rivit
                )
                isku += tapahtuma.leveys
                px += leveydet[i]
                paikka
            }
            // Only an explicit true starts a repeat.
            val kertausAlkaa = tahti.kertausAlkaa == true
            val kertausLoppuu = tahti.kertausLoppuu
            val maali = tahti.maali
            // An ending starts where the previous bar has another ending, or none, or where this
            // bar opens a repeat.
            val maaliAlkaa = maali != null && (edellinen?.maali != maali || kertausAlkaa)
            // An ending closes where the next bar has another ending, or none, or where the next
            // bar opens a repeat. For example, maali 1 on bars 3–4 followed by maali 2 closes at
            // bar 4.
            val maaliLoppuu = maali != null && (seuraava?.maali != maali || seuraava.kertausAlkaa == true)
            // Built without chords first so that its x and soinnunX can place the chords below.
            val pohja = Tahtiasettelu(
                indeksi = indeksi, x = x, y = y, leveys = leveys, korkeus = korkeus,
                yksikkö = yksikkö, epävarma = epävarma, sisennys = sisennys,
                kertausAlkaa = kertausAlkaa, kertausLoppuu = kertausLoppuu, maali = maali,
                maaliAlkaa = maaliAlkaa, maaliLoppuu = maaliLoppuu,
                sävelraitaY = if (näkymä.näytäMelodia) 0.0 else null,
                tavuraitaY = tavuraitaY, tavuraitaKorkeus = tavuraitaKorkeus,
                sointuraitaY = tavuraitaY + tavuraitaKorkeus + lisäraitoja * 42.0,
                tekstipalat = tekstipalat,
                paikat = paikat, lisäkaistat = lisäkaistat, soinnut = emptyList()
            )
            val soinnut = if (näkymä.näytäSoinnut) tahti.soinnut.map { tahdinsointu ->
                val laatikko = mitoitus.sointulaatikonLeveys(tahdinsointu.sointu)
                // Fixed-width bars resolve the anchor, then the share, then the beat.
                val x1 = if (tasainen) {
                    pohja.soinnunX(tahdinsointu, mitoitus)
                } else {
                    val osuus = tahdinsointu.osuus
                    val paikka =
                        if (osuus != null) osuus * leveys else pohja.x(tahdinsointu.isku)
                    // Other bars clamp the box to end before the end indent, but never below 0.
                    // Width 120, box 30 and end indent 4 cap x at 86.
                    min(paikka, max(0.0, leveys - laatikko - tahti.loppusisennys))
                }
                Sointupaikka(
                    tahdinsointu.sointu, tahdinsointu.isku, x1,
                    laatikko, mitoitus.sointunimenLeveys(tahdinsointu.sointu), tahdinsointu.tapa
                )
            } else emptyList()
            // toisto counts earlier chords within 1e-6 of the same beat, giving 0, 1, 2 …. It is
            // assigned before levitä reorders the chords.
            val sijoitetut = soinnut.mapIndexed { i, s ->
                val edelliset = soinnut.subList(0, i)
                // Samaan iskuun osuvien aiempien sointujen määrä.
                val toisto = edelliset.count { abs(it.isku - s.isku) < 1e-6 }
                s.copy(toisto = toisto)
            }
            // Only fixed-width bars are spread. Other bars keep their clamped positions, which can
            // overlap.
            return pohja.copy(
                soinnut = if (tasainen) levitä(sijoitetut, leveys, tahti.loppusisennys) else sijoitetut
            )
        }

        private fun paikanTavurivit(
            virtaava: Boolean,
            mitoitus: Leveys,
            tasainen: Boolean,
            tapahtuma: Tapahtuma,
            leveys: Double
        ): Tavurivit {
            // Flowing text carries no per-place rows. Otherwise wrapping happens only in
            // fixed-width bars.
            val tavu = if (virtaava) Tavurivit(emptyList(), mitoitus.tavuKoko)
            else tavurivit(tapahtuma, leveys, tasainen, mitoitus)
            return tavu
        }

        private fun laskePaikat(
            yksikkö: Double, sisennys: Double, virtaava: Boolean,
            mitoitus: Leveys, tasainen: Boolean,
            tapahtumat: List<Tapahtuma>
        ): List<Paikka> {
            // Running beat total. Both the place's beat and its x (sisennys + beats·yksikkö)
            // derive from it.
            var kertymä = 0.0
            return tapahtumat.mapIndexed { i, tapahtuma ->
                val pl = tapahtuma.leveys * yksikkö
                val tavu = paikanTavurivit(virtaava, mitoitus, tasainen, tapahtuma, pl)
                val paikka = Paikka(
                    i, tapahtuma, kertymä, sisennys + kertymä * yksikkö, pl,
                    tavuKoko = tavu.koko, tavurivit = tavu.rivit
                )
                kertymä += tapahtuma.leveys
                paikka
            }
        }

        /** Tapahtuman tavurivit ja niiden kirjasinkoko. */
        data class Tavurivit(val rivit: List<String>, val koko: Double)
    }
}
