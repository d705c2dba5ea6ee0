package com.jalvatro.figurenoter.soitin

/**
 * Äänilähtö, joka käynnistetään annetulla renderöijällä.
 */
interface AudioOutput {
    /** Ulostulon näytetaajuus. */
    val näytetaajuus: Double

    /** Onko ulostulo käynnissä. */
    val käynnissä: Boolean

    /**
     * Käynnistää ulostulon; palauttaa, onnistuiko käynnistys.
     */
    fun käynnistä(renderöijä: Renderöijä): Boolean

    /**
     * Stops output; unlike käynnistä it reports no result.
     */
    fun pysäytä()

    /** Ulostulon kellon nykyhetki. */
    fun nyt(): Double

    /**
     * @return ulostulon viive.
     */
    val ulostulonViive: Double
}

typealias Äänilähtö = AudioOutput
