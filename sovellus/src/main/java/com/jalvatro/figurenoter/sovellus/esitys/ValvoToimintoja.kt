/*
 * Loops over pointer events with no exit, calling näytäOhjaimet on each press or move, so it ends
 * only when its coroutine is cancelled.
 */
package com.jalvatro.figurenoter.sovellus.esitys

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import kotlin.time.TimeSource

internal suspend fun AwaitPointerEventScope.valvoToimintoja(
    viimeisinToiminto: MutableState<TimeSource.Monotonic.ValueTimeMark>,
    ohjaimetNäkyvissä: MutableState<Boolean>,
) {
    while (true) {
        // The Initial pass sees each event before descendant handlers, and nothing is consumed
        // here, so they still receive it.
        val e = awaitPointerEvent(PointerEventPass.Initial)
        if (e.type == PointerEventType.Press || e.type == PointerEventType.Move) {
            näytäOhjaimet(viimeisinToiminto, ohjaimetNäkyvissä)
        }
    }
}
