package com.jalvatro.figurenoter.soitin

import kotlin.math.exp

/**
 * Äänen verhokäyrä ja päättymisen tunnistus soivien äänten karsintaa varten.
 */
object Envelope {
    /**
     * Verhokäyrän arvo hetkellä t äänen alusta: lineaarinen nousu, taajuudesta riippuva
     * vaimeneminen kohti kestotasoa ja nopea loppuvaimennus keston jälkeen.
     */
    fun verhokäyrä(
        t: Double,
        taajuus: Double,
        kesto: Double? = null,
        väri: Sointiväri = Sointiväri.piano,
    ): Double {
        if (t < 0.0) return 0.0
        if (t < väri.nousu) return t / väri.nousu   // lineaarinen nousu

        val laskeva = exp(-(t - väri.nousu) / väri.vaimeneminen(taajuus))
        val taso = väri.kestotaso
        val luonnollinen = if (taso != null) taso + (1 - taso) * laskeva else laskeva
        // Without kestotaso and kesto, loppu is NaN and only the natural decay applies.
        val loppu = kesto ?: if (taso != null) 0.4 else Double.NaN                    // kestotasolliset äänet päättyvät oletuksena 0,4 s kohdalla

        return if (loppu.isNaN() || t <= loppu) {
            luonnollinen
        } else {
            // After loppu the level drops by a factor e every 0.07 s, falling another thousandfold
            // in about 0.48 s.
            luonnollinen * exp(-(t - loppu) / 0.07)
        }
    }

    /** @return tosi, kun nousu on ohi ja verhokäyrä on pudonnut alle 0,001:n. */
    fun päättynyt(
        t: Double,
        taajuus: Double,
        kesto: Double? = null,
        väri: Sointiväri = Sointiväri.piano,
    ): Boolean = t > väri.nousu && verhokäyrä(t, taajuus, kesto, väri) < 1e-3
}
