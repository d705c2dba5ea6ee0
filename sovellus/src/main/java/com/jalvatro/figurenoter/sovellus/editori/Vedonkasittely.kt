/*
 * Runs one drag gesture over the page layout. The press is mapped to a bar, and the editor decides
 * whether a drag may start there. The drag state in veto is updated on every move so the UI can
 * draw it. On release, the state is dropped onto the bar under the last position, or onto none,
 * and veto is reset.
 */
package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import com.jalvatro.figurenoter.ydin.Sivuasettelu
import com.jalvatro.figurenoter.ydin.Tahtiasettelu

/**
 * Käsittelee yhden vetoeleen: veto alkaa tahdin kohdasta, seuraa osoitinta
 * ja pudotetaan lopuksi osoittimen alla olevaan tahtiin.
 */
suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.vedonKasittely(
    editori: Editori,
    yksikköPx: Float,
    mittakaava: Float,
    dp: Float,
    asettelu: Sivuasettelu,
    veto: MutableState<Veto?>
) {
    // Presses already consumed by other handlers still start the gesture.
    val alas = awaitFirstDown(requireUnconsumed = false)
    val (tahti, keskusta) = tahtiKohdassa(mittakaava, dp, asettelu, alas.position) ?: return
    val alkutila = vedonAlku(editori, tahti, keskusta) ?: return
    // A lift or cancellation before touch slop returns here, so a plain tap never sets veto.
    val ohitus = awaitTouchSlopOrCancellation(alas.id) { muutos, _ ->
        muutos.consume()
    } ?: return
    veto.value = alkutila.siirretty(ohitus.position, tahti, yksikköPx)
    drag(ohitus.id) { muutos ->
        muutos.consume()
        veto.value = veto.value?.siirretty(muutos.position, tahti, yksikköPx)
    }
    veto.value?.let { lopputila ->
        val kohde = tahtiKohdassa(mittakaava, dp, asettelu, lopputila.sijainti)
        if (kohde != null) {
            lopputila.pudota(editori, tahti, kohde.first, kohde.second)
        } else {
            lopputila.pudota(editori, tahti, null, null)
        }
    }
    // Clearing veto after the drop removes the drag preview.
    veto.value = null
}
