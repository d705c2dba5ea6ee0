/*
 * Loops over pointer events in the Initial pass, so the Shift flag is updated before later
 * handlers see each event; the loop ends only when the pointer scope is cancelled.
 */
package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.isShiftPressed

/** Päivittää jokaisesta osoitintapahtumasta tiedon siitä, onko Shift pohjassa. */
suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.vaihtoKasittely(
    vaihto: MutableState<Boolean>
) {
    while (true) {
        val tapahtuma = awaitPointerEvent(PointerEventPass.Initial)
        vaihto.value = tapahtuma.keyboardModifiers.isShiftPressed
    }
}
