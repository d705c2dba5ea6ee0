package com.jalvatro.figurenoter.aani

import kotlin.math.sqrt

/**
 * Äänitallentimen rajapinta.
 */
interface Tallennin {
    val tila: Tila
    /** Tallennuksen aikainen taso. */
    val taso: Float
    /** Tallennettu pituus sekunteina. */
    val kesto: Double
    /** Viimeisin virhe tai null. */
    val virhe: Aanivirhe?
    /** Viimeisin tallenne tai null. */
    val tallenne: Tallenne?

    enum class Tila {
        valmis,
        tallentaa,
        tallennettu
    }

    var metronomi: Metronomi.Asetukset?

    /** Aloittaa tallennuksen. */
    suspend fun aloita()

    /** Pysäyttää tallennuksen ja palauttaa tallenteen tai null. */
    fun lopeta(): Tallenne?

    /** Hylkää keskenjääneen tallenteen. */
    fun hylkää()

    companion object {
        /** Monoksi summaamalla kanavat ja jakamalla kanavien määrällä. */
        fun monoksi(kanavat: List<FloatArray>): FloatArray {
            // Every channel must hold at least as many samples as the first; an empty list or an
            // empty first channel gives an empty array.
            val pituus = kanavat.firstOrNull()?.size ?: 0
            if (pituus == 0) return FloatArray(0)
            val sis = FloatArray(pituus)
            for (kanava in kanavat) for (i in 0 until pituus) sis[i] += kanava[i]
            // A single channel needs no division, so its sum is returned as is.
            if (kanavat.size == 1) return sis
            val ulos = FloatArray(pituus)
            // E.g. two channels at 0.4 and 0.2 give 0.3.
            for (i in 0 until pituus) ulos[i] = sis[i] / kanavat.size
            return ulos
        }

        fun rms(näytteet: FloatArray): Float {
            if (näytteet.isEmpty()) return 0f
            var summa = 0f
            for (v in näytteet) summa += v * v
            // Empty input gives 0; samples 0.5 and -0.5 give 0.5.
            return sqrt(summa / näytteet.size)
        }

        /** Metronomin tasaiset iskuajat tallenteen keston ajalta. */
        fun iskut(metronomi: Metronomi.Asetukset, kesto: Double): List<Double> =
            Iskuntunnistus.tasainen(metronomi.ensimmäinenIsku, metronomi.tempo, kesto)
    }
}
