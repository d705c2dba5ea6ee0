/*
 * Clears valikko, asks kirjasto to copy the polku of k using kopiopääte, then reloads kappaleet
 * from kirjasto. The reload comes after kopioi so that the list includes the copy.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.MutableState

internal class KopioiKappale(
    private val kirjasto: Kappalekirjasto,
    private val k: KirjastonKappale,
    private val kopiopääte: String,
    private val valikko: MutableState<Boolean>,
    private val kappaleet: MutableState<List<KirjastonKappale>>
) : Function0<Unit> {
    override fun invoke() {
        valikko.value = false
        kirjasto.kopioi(k.polku, kopiopääte)
        kappaleet.value = kirjasto.kappaleet()
    }
}
