package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Asetusnäkymän tilan ylläpito ja sen pikanäppäimen käsittely.
 */
object Asetusnäkymä {

    /** Onko asetusnäkymä avoinna. */
    var auki by mutableStateOf(false)
        /**
         * Only avaa and sulje change this flag, so kohde is always set or cleared together with
         * it.
         */
        private set

    /** Osio, johon asetusnäkymä avataan, tai null. */
    var kohde: Asetusosio? by mutableStateOf(null)

    /** Kun tosi, pikanäppäin ei avaa asetusnäkymää. */
    var estetty by mutableStateOf(false)

    /**
     * kohde is always overwritten, so calling with no section clears any target left from an
     * earlier call.
     */
    fun avaa(osio: Asetusosio? = null) {
        kohde = osio
        auki = true
    }

    /** Sulkee asetusnäkymän ja tyhjentää kohdeosion. */
    fun sulje() {
        auki = false
        kohde = null
    }

    /** Ctrl- tai Cmd-pilkku avaa asetusnäkymän, ellei se ole estetty. */
    fun näppäin(e: KeyEvent): Boolean {
        // Only KeyDown matches, so one press opens the view once and the KeyUp is not consumed.
        if (
            e.type == KeyEventType.KeyDown &&
            (e.isCtrlPressed || e.isMetaPressed) &&
            e.key == Key.Comma
        ) {
            // When blocked, the event is reported as unhandled, so other handlers still receive
            // Ctrl or Cmd plus comma.
            if (estetty) return false
            avaa()
            return true
        }
        return false
    }
}
