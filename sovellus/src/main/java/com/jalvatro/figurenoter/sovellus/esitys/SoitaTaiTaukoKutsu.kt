/*
 * Wraps soitaTaiTauko for the given esitys as a no-argument callable object.
 */
package com.jalvatro.figurenoter.sovellus.esitys

internal class SoitaTaiTaukoKutsu(private val esitys: Esitys) : () -> Unit {
    override fun invoke() {
        soitaTaiTauko(esitys)
    }
}
