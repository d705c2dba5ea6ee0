/*
 * Computes measure widths and groups measure indices into rows no wider than a limit, either
 * greedily by width or by the measures flagged with rivinvaihto, and it holds no state. Every
 * fitting routine measures with tahdinLeveys, so any change to its padding or stretching changes
 * all row decisions. merkitytRivit and merkinnöinJaetut supply the flagged sections. suurinKerroin
 * tries scale factors against a fit predicate built from those widths, and kerro turns the chosen
 * factor into floored units clamped to per-measure minimums.
 */
package com.jalvatro.figurenoter.ydin

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Rivitys on puhdasta laskentaa tahtien rivitykselle ja suurennukselle.
 */
object Rivitys {

    fun tahdinLeveys(tahti: Tahti, yksikkö: Double = 34.0, tavuleveydet: List<Double> = emptyList()): Double {
        // zip pairs events with syllable widths only up to the shorter list, so extra syllables
        // are ignored; each pair adds only the amount the syllable exceeds its scaled event width.
        val venytys = tahti.tapahtumat.zip(tavuleveydet).sumOf { (paikka, lev) ->
            max(0.0, lev - paikka.leveys * yksikkö)
        }
        // Example: pituus 4, unit 34, no syllables and both indents 6 give max(136, 30) + 12 + 0 +
        // 0 = 148.
        return max(tahti.pituus * yksikkö + venytys, 30.0) + 12.0 +
            tahti.alkusisennys - 6.0 + tahti.loppusisennys - 6.0
    }

    /**
     * Yields one width per event; an event without a syllable width counts as 0, so its scaled
     * width wins.
     */
    fun paikkojenLeveydet(tahti: Tahti, yksikkö: Double, tavuleveydet: List<Double> = emptyList()): List<Double> =
        tahti.tapahtumat.mapIndexed { i, paikka ->
            max(paikka.leveys * yksikkö, tavuleveydet.getOrElse(i) { 0.0 })
        }

    fun jaaRiveihin(
        tahdit: List<Tahti>,
        maxLeveys: Double = 680.0,
        yksikkö: Double = 34.0,
    ): List<List<Int>> {
        // Applies the same unit to every measure.
        return jaaRiveihin(tahdit, maxLeveys, tahdit.map { yksikkö })
    }

    /**
     * Jakaa tahdit riveihin täyttämällä rivejä leveyteen [maxLeveys] asti ja katkaisee
     * rivin lisäksi jokaisen rivinvaihdolla merkityn tahdin jälkeen. Yksinäänkin liian
     * leveä tahti saa oman rivinsä.
     */
    fun jaaRiveihin(
        tahdit: List<Tahti>,
        maxLeveys: Double,
        yksiköt: List<Double>,
        tavuleveydet: List<List<Double>> = emptyList(),
    ): List<List<Int>> {
        val rivit = mutableListOf<MutableList<Int>>()
        var nykyinen = mutableListOf<Int>()
        var leveys = 0.0
        tahdit.forEachIndexed { i, tahti ->
            val oma = tahdinLeveys(tahti, yksiköt.getOrElse(i) { 34.0 }, tavuleveydet.getOrElse(i) { emptyList() })
            // A break only happens when the row already has a measure, so an over-wide measure
            // still gets placed alone. Example with limit 680: widths 300 and 300 share a row, but
            // a following 100 would make 700 and starts a new row.
            if (nykyinen.isNotEmpty() && leveys + oma > maxLeveys) {
                rivit.add(nykyinen)
                nykyinen = mutableListOf()
                leveys = 0.0
            }
            nykyinen.add(i)
            leveys += oma
            // Only true counts as a break flag, and the last measure is left for the final add
            // below.
            if (tahti.rivinvaihto == true && i < tahdit.size - 1) {
                rivit.add(nykyinen)
                nykyinen = mutableListOf()
                leveys = 0.0
            }
        }
        if (nykyinen.isNotEmpty()) rivit.add(nykyinen)
        return rivit
    }

    /** Käyttäjän rivinvaihdoilla merkitsemät rivit; viimeisen merkinnän jälkeisiä tahteja ei palauteta. */
    fun merkitytRivit(tahdit: List<Tahti>): List<List<Int>> {
        // A row closes only at a measure whose rivinvaihto is true; a null flag never closes a
        // row.
        val rivit = mutableListOf<List<Int>>()
        var nykyinen = mutableListOf<Int>()
        tahdit.forEachIndexed { i, tahti ->
            nykyinen.add(i)
            if (tahti.rivinvaihto == true) {
                rivit.add(nykyinen)
                nykyinen = mutableListOf()
            }
        }
        return rivit
    }

    /**
     * Palauttaa ne käyttäjän merkitsemät rivit, joiden tahdit eivät annetuilla
     * yksiköillä mahdu leveyteen [maxLeveys].
     */
    fun ylileveätRivit(
        tahdit: List<Tahti>,
        maxLeveys: Double = 680.0,
        yksiköt: List<Double>? = null,
        tavuleveydet: List<List<Double>> = emptyList(),
    ): List<List<Int>> {
        // Without units every measure uses 34, and missing syllable lists count as empty.
        val yks = yksiköt ?: tahdit.map { 34.0 }
        return merkitytRivit(tahdit).filter { rivi ->
            rivi.sumOf { tahdinLeveys(tahdit[it], yksikkö = yksikkö(yks, it), tavuleveydet = tavut(tavuleveydet, it)) } > maxLeveys
        }
    }

    /**
     * Hakee suurimman yhteisen kertoimen, jolla jokainen käyttäjän merkitsemä rivi
     * mahtuu leveyteen, ja kertoo yksiköt sillä. Ellei mikään kerroin riitä, käytetään 0,3:a.
     */
    fun sovitaYksiköt(
        tahdit: List<Tahti>,
        yksiköt: List<Double>,
        vähimmäiset: List<Double>,
        maxLeveys: Double = 680.0,
        tavuleveydet: List<List<Double>> = emptyList(),
    ): List<Double> {
        val merkityt = merkitytRivit(tahdit)
        // With no flagged rows there is nothing to fit, so the units come back unchanged.
        if (merkityt.isEmpty()) return yksiköt

        // The predicate tests unrounded units; kerro afterwards floors them and clamps them to
        // vähimmäiset.
        val paras = suurinKerroin { kerroin ->
            sovitaYksiköttMahtuu(merkityt, maxLeveys, tahdit, vähimmäiset, yksiköt, tavuleveydet, kerroin)
        } ?: 0.3
        return kerro(yksiköt, vähimmäiset, paras)
    }

    /**
     * Hakee suurimman kertoimen, jolla jokainen enintään [tahtejaRivilla] peräkkäisen
     * tahdin jono kunkin jakson sisällä (merkittyjä rivinvaihtoja ylittämättä) mahtuu
     * leveyteen [maxLeveys].
     */
    fun tavoitteenKerroin(
        tahdit: List<Tahti>,
        tahtejaRivilla: Int,
        yksiköt: List<Double>,
        vähimmäiset: List<Double>,
        maxLeveys: Double = 680.0,
        tavuleveydet: List<List<Double>> = emptyList(),
    ): Double? {
        // Sections include the trailing unflagged measures, so they are also tested.
        val jaksot = merkinnöinJaetut(tahdit)

        // Null means that no factor from 1.0 down to 0.30 fits.
        return suurinKerroin { kerroin ->
            tavoitteenKerroinMahtuu(
                tahdit = tahdit,
                jaksot = jaksot,
                vähimmäiset = vähimmäiset,
                yksiköt = yksiköt,
                tavuleveydet = tavuleveydet,
                tahtejaRivilla = tahtejaRivilla,
                maxLeveys = maxLeveys,
                kerroin = kerroin,
            )
        }
    }

    /**
     * At 1.0 or more the input list is returned as is, without clamping. Example: unit 34 with
     * factor 0.9 floors 30.6 to 30, and a minimum of 32 raises it to 32.
     */
    fun kerro(yksiköt: List<Double>, vähimmäiset: List<Double>, kerroin: Double): List<Double> =
        if (kerroin >= 1.0) yksiköt else yksiköt.indices.map { i ->
            // Kerrottu yksikkö pyöristetään alaspäin, mutta ei alle vähimmäisen.
            max(vähimmäiset[i], floor(yksiköt[i] * kerroin))
        }

    internal fun merkinnöinJaetut(tahdit: List<Tahti>): List<List<Int>> {
        val merkityt = merkitytRivit(tahdit)
        // Indices after the last flagged measure; example: five measures flagged as [0,1] and [2]
        // leave 3 and 4.
        val loppu = merkityt.sumOf { it.size }.until(tahdit.size).toList()
        return if (loppu.isEmpty()) merkityt else merkityt + listOf(loppu)
    }

    /** Jakaa tahdit käyttäjän merkitsemiin jaksoihin ja kunkin jakson enintään [tahtejaRivilla] tahdin riveihin. */
    fun jaaJaksoihin(tahdit: List<Tahti>, tahtejaRivilla: Int): List<List<Int>> {
        // A non-positive count returns no rows, since chunked rejects sizes below 1.
        if (tahtejaRivilla <= 0) return emptyList()
        return merkinnöinJaetut(tahdit).flatMap { jakso -> jakso.chunked(tahtejaRivilla) }
    }

    private fun yksikkö(yksiköt: List<Double>, i: Int) = yksiköt.getOrElse(i) { 34.0 }

    /** Yksikkö, jolla tahdin kesto täyttää ruudun sisennysten jälkeen jäävän leveyden. */
    fun ruudunYksikkö(tahti: Tahti, kesto: Double, ruutu: Double): Double {
        val käytettäväLeveys = ruutu - tahti.alkusisennys - tahti.loppusisennys
        // Clamping the duration to 1e-6 avoids dividing by zero.
        return käytettäväLeveys / max(kesto, 1e-6)
    }

    /**
     * Laskee, montako tasamittaista tahtia rivillä voi olla: pyydetystä määrästä
     * vähennetään, kunnes minkään tahdin lyhin nuotti ei jää liian kapeaksi.
     * Palauttaa myös pyydetyn määrän estäneen tahdin indeksin.
     */
    fun tasamittainenMäärä(
        tahdit: List<Tahti>,
        kestot: List<Double>,
        pyydetty: Int,
        maxLeveys: Double,
        tarkistaNuotit: Boolean,
    ): Tahtimäärä {
        // Shortest event width per measure over tracks 0 to the number of lisäraidat, or null when
        // the measure has no events.
        val lyhimmät = tahdit.map { tahti ->
            (0..(tahti.lisäraidat?.size ?: 0)).asSequence()
                .flatMap { raita -> tahti.tapahtumat(raita).asSequence().map { it.leveys } }
                .minOrNull()
        }
        var n = max(pyydetty, 1)
        // The blocker is recorded at the requested count (at least 1), before any reduction.
        var esteenä = tasamittainenMäärääEste(tarkistaNuotit, maxLeveys, tahdit, lyhimmät, kestot, n)
        // Stops at 1 even if a measure still blocks.
        while (n > 1 && tasamittainenMäärääEste(tarkistaNuotit, maxLeveys, tahdit, lyhimmät, kestot, n) != null) n--
        return Tahtimäärä(n, pyydetty, esteenä)
    }

    private fun suurinKerroin(mahtuu: (Double) -> Boolean): Double? {
        // Trying 1.0 first keeps units that already fit; then 35 candidates from 0.98 to 0.30 are
        // tested in descending order.
        if (mahtuu(1.0)) return 1.0
        // Kokeillaan kertoimia 0,98:sta 0,30:een 0,02:n välein.
        return (98 downTo 30 step 2).map { it / 100.0 }.firstOrNull { mahtuu(it) }
    }

    private fun tavut(tavuleveydet: List<List<Double>>, i: Int) = tavuleveydet.getOrElse(i) { emptyList() }

    private fun sovitaYksiköttMahtuu(
        merkityt: List<List<Int>>,
        maxLeveys: Double,
        tahdit: List<Tahti>,
        vähimmäiset: List<Double>,
        yksiköt: List<Double>,
        tavuleveydet: List<List<Double>>,
        kerroin: Double,
    ): Boolean = merkityt.all { rivi ->
        rivi.sumOf { i ->
            tahdinLeveys(tahdit[i], max(vähimmäiset[i], yksiköt[i] * kerroin), tavut(tavuleveydet, i))
        } <= maxLeveys
    }

    private fun tavoitteenKerroinMahtuu(
        tahdit: List<Tahti>,
        jaksot: List<List<Int>>,
        vähimmäiset: List<Double>,
        yksiköt: List<Double>,
        tavuleveydet: List<List<Double>>,
        tahtejaRivilla: Int,
        maxLeveys: Double,
        kerroin: Double,
    ): Boolean {
        // Widths are computed once per factor and shared by all windows.
        val leveydet = tahdit.indices.map { i ->
            tahdinLeveys(tahdit[i], max(vähimmäiset[i], yksiköt[i] * kerroin), tavut(tavuleveydet, i))
        }
        // Every run of n consecutive measures in a section must fit; example: a section of 5 with
        // count 3 checks runs starting at 0, 1 and 2.
        return jaksot.all { jakso ->
            val n = min(tahtejaRivilla, jakso.size)
            (0..(jakso.size - n)).all { alku ->
                jakso.subList(alku, alku + n).sumOf { leveydet[it] } <= maxLeveys
            }
        }
    }

    private fun tasamittainenMäärääEste(
        tarkistaNuotit: Boolean,
        maxLeveys: Double,
        tahdit: List<Tahti>,
        lyhimmät: List<Double?>,
        kestot: List<Double>,
        n: Int,
    ): Int? {
        // With the check off there is never a blocker, so the requested count stands.
        if (!tarkistaNuotit) return null
        // Each measure gets an equal share of the row width.
        val ruutu = maxLeveys / n
        // Example: limit 680 and n 4 give 170; indents of 10 each leave 150, duration 4 gives unit
        // 37.5, and a shortest width of 0.25 yields 9.375, below 12, so that measure blocks.
        return tahdit.indices.firstOrNull { i -> lyhimmät[i]?.times(ruudunYksikkö(tahdit[i], kestot[i], ruutu))?.let { it < 12.0 } == true }
    }
}
