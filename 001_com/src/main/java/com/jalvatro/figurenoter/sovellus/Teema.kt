package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Sovelluksen värit vaalealle ja tummalle tilalle.
 */
object Teema {
    val pohjaYlä: Color @Composable get() = vaaleaTaiTumma(Color(0xFFF6EFE2), Color(0xFF2B251F))
    val pohjaAla: Color @Composable get() = vaaleaTaiTumma(Color(0xFFE6DAC4), Color(0xFF1C1814))
    /**
     * Unlike the background colours, the paper stays light in dark mode too.
     */
    val paperi: Color @Composable get() = vaaleaTaiTumma(Color(0xFFFDFAF3), Color(0xFFF4EEE2))
}
