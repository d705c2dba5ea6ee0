/*
 * Wraps license activation as a no-argument callback: invoking it launches a coroutine in the
 * given scope that activates the entered key and reports the outcome through shared Compose
 * states, with the running flag blocking overlapping attempts.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.MutableState

import com.jalvatro.figurenoter.lisenssi.Lisenssivirhe

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Viite aktivointiin annetulla alueella ja tiloilla. */
internal class AktivoiViite(
    private val alue: CoroutineScope,
    private val avain: MutableState<String>,
    private val käynnissä: MutableState<Boolean>,
    private val virhe: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        aktivoi(alue, avain, käynnissä, virhe)
    }
}

/** Aktivoi syötetyn avaimen. */
private fun aktivoi(
    alue: CoroutineScope,
    avain: MutableState<String>,
    käynnissä: MutableState<Boolean>,
    virhe: MutableState<String?>,
) {
    if (avain.value.isBlank() || käynnissä.value) return
    // The flag is set before launching, so a second call made before the coroutine runs is already
    // rejected.
    käynnissä.value = true
    alue.launch {
        try {
            Lisenssit.aktivoi(avain.value)
            // The key is cleared and the error reset only after a successful activation.
            avain.value = ""
            virhe.value = null
        } catch (e: Lisenssivirhe) {
            virhe.value = e.viesti
        } finally {
            // Reset on every outcome, including exceptions other than Lisenssivirhe, so the button
            // never stays locked.
            käynnissä.value = false
        }
    }
}
