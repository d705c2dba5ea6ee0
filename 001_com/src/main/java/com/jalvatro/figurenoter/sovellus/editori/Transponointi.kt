package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.jalvatro.figurenoter.ydin.Transponointivirhe
import com.jalvatro.figurenoter.ydin.transponoituPuolisävelaskel

/** Kappaleen transponointi puolisävelaskelin näppäinkomennoilla. */
internal object Transponointi {
    const val ylösNäppäin = "Ctrl Alt ↑"
    const val alasNäppäin = "Ctrl Alt ↓"

    /** Transponoinnin suunta näppäintapahtumasta: 1 ylös, -1 alas, muuten null. */
    fun suunta(e: KeyEvent): Int? {
        // Ctrl or Meta is accepted with Alt required; key-up is ignored, so one press transposes
        // once.
        if (e.type != KeyEventType.KeyDown || (!e.isCtrlPressed && !e.isMetaPressed) || !e.isAltPressed) return null
        return when (e.key) {
            Key.DirectionUp -> 1
            Key.DirectionDown -> -1
            else -> null
        }
    }

    /** Transponoi kappaleen puolisävelaskeleen suuntaan [suunta]; false, jos transponointi ei onnistu. */
    fun transponoi(editori: Editori, suunta: Int): Boolean {
        val uusi =
            try {
                // Computed before muuta, so a failure leaves the piece unchanged.
                editori.kappale.transponoituPuolisävelaskel(suunta)
            } catch (e: Transponointivirhe) {
                // The caller gets false and the piece stays as it was.
                return false
            }
        editori.muuta { uusi }
        return true
    }
}
