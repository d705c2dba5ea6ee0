/*
 * Zero-argument callback that passes the stored item's polku to avaa each time it is invoked.
 */
package com.jalvatro.figurenoter.sovellus

internal class AvaaKappale(
    private val avaa: Function1<String?, Unit>,
    private val k: KirjastonKappale
) : Function0<Unit> {
    override fun invoke() {
        avaa(k.polku)
    }
}
