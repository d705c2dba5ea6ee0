package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** Viite aktivointiin annetulla alueella ja tiloilla. */
private class AktivoiViite(
    private val alue: CoroutineScope,
    private val avain: MutableState<String>,
    private val käynnissä: MutableState<Boolean>,
    private val virhe: MutableState<String?>,
) : () -> Unit {
    /**
     * Lets activation be passed wherever a () -> Unit is expected, together with its scope and
     * states.
     */
    override fun invoke() {
        aktivoi(alue, avain, käynnissä, virhe)
    }
}
