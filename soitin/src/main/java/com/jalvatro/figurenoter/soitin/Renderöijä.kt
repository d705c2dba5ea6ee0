package com.jalvatro.figurenoter.soitin

/** Äänenrenderöijä. */
fun interface Renderöijä {
    /**
     * Täyttää [puskuri]n [kehyksiä] kehyksellä, [kanavia] kanavaa
     * lomitettuna, [näytetaajuus] näytettä sekunnissa. [isäntäaika] on
     * järjestelmäkellon aika sekunneissa.
     */
    fun renderöi(puskuri: FloatArray, kehyksiä: Int, kanavia: Int, näytetaajuus: Double, isäntäaika: Double)
}
