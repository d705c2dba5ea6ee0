/*
 * Names the editor's two bottom panels, notes and chords, and gives their shared background colour
 * from the theme.
 */
package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

enum class Paneeli { sävelet, soinnut }

/** Editorin alapaneelin taustaväri. */
val paneelinTausta: Color @Composable get() = MaterialTheme.colorScheme.surfaceContainer
