package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jalvatro.figurenoter.sovellus.editori.Editori
import com.jalvatro.figurenoter.sovellus.piirto.Zoomaus

// Redo button, enabled only while the editor history has something to redo.
@Composable
private fun redoButton(editori: Editori) {
    IconButton(
        onClick = remember(editori) { editori::teeUudelleen },
        enabled = editori.historia.voiTehdäUudelleen
    ) {

    }
}

// Button that opens the zoom menu.
@Composable
private fun zoomausButton(zoomausDelegate: MutableState<Boolean>) {
    IconButton(
        onClick = remember { { zoomausDelegate.value = true } },
        modifier = Modifier.testTag("editori.zoomaus")) {

    }
}

// Zoom menu items: zoom in, zoom out and reset, followed by the bars-per-row choice.
@Composable
private fun ColumnScope.zoomausMenu(
    perus: Float,
    tallennettuDelegate: MutableFloatState
) {
    DropdownMenuItem(
        text = {},
        onClick = remember(perus) { { tallennettuDelegate.floatValue = Zoomaus.suurenna(perus) } },
        leadingIcon = {},
        trailingIcon = {}
    )
    DropdownMenuItem(
        text = {},
        onClick = remember(perus) { { tallennettuDelegate.floatValue = Zoomaus.pienennä(perus) } },
        leadingIcon = {},
        trailingIcon = {}
    )
    DropdownMenuItem(
        text = {},
        onClick = remember { { tallennettuDelegate.floatValue = 0f } },
        leadingIcon = {},
        trailingIcon = {}
    )
    HorizontalDivider()
    TahtejaRivillaValinta()
}
