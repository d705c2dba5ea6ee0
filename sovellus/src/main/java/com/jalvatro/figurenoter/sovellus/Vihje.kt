/*
 * Wraps any composable in a Material 3 plain tooltip, shown below it by default or above when alle
 * is false; the label gets the shortcut appended, so "Save" with "Ctrl+S" reads "Save (Ctrl+S)".
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable

/** Näyttää sisällön kohdalla vihjeen, jossa on teksti ja mahdollinen pikanäppäin. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Vihje(teksti: String, pikanäppäin: String? = null, alle: Boolean = true, sisältö: @Composable () -> Unit) {
  // The tooltip state is remembered per call site, so each wrapped element keeps its own
  // visibility.
  TooltipBox(
    positionProvider = TooltipDefaults.rememberTooltipPositionProvider(
      if (alle) TooltipAnchorPosition.Below else TooltipAnchorPosition.Above,
    ),
    tooltip = { PlainTooltip { Text(if (pikanäppäin == null) teksti else "$teksti ($pikanäppäin)") } },
    state = rememberTooltipState(),
    content = sisältö,
  )
}
