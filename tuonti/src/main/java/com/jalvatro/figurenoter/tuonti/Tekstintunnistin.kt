package com.jalvatro.figurenoter.tuonti

/**
 * Tekstintunnistuksen toteutus: kuva sisään, tunnistetut sanat ulos.
 */
fun interface Tekstintunnistin {
    /** Lukee sanat kuvan [kuva] tavuista. */
    fun sanat(kuva: ByteArray, kielikorjaus: Boolean): List<Tekstintunnistus.Sana>
}
