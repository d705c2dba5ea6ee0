/*
 * Removes the license activation: clears the error on success, shows the Lisenssivirhe message on
 * failure, and always resets the running flag.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.MutableState

import com.jalvatro.figurenoter.lisenssi.Lisenssivirhe

/** Poistaa aktivoinnin; virhe näytetään ja käynnissä-tila nollataan aina lopuksi. */
private suspend fun poistaAktivointiKoroutiini(
    virhe: MutableState<String?>,
    käynnissä: MutableState<Boolean>,
) {
    try {
        Lisenssit.poistaAktivointi()
        virhe.value = null
    } catch (e: Lisenssivirhe) {
        virhe.value = e.viesti
    } finally {
        käynnissä.value = false
    }
}
