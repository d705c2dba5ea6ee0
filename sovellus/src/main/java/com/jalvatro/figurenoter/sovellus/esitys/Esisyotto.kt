/*
 * Draws one count-in number as large, heavy text sized from the height in koko, with a soft drop
 * shadow and a localized accessibility description.
 */
package com.jalvatro.figurenoter.sovellus.esitys

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalvatro.figurenoter.soitin.esitys.Koko
import kotlin.math.max
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.count_in_number
import org.jetbrains.compose.resources.stringResource

/**
 * Esisyötön laskunumero isolla tekstillä; ykkönen korostetaan pääväillä.
 */
@Composable
fun Esisyotto(numero: Int, koko: Koko, modifier: Modifier = Modifier) {
    // Converting dp to sp through the density divides out the font scale, so the number keeps the
    // same size whatever the user's text-size setting is.
    val fontSize = with(LocalDensity.current) {
        // The size is never below 60: for example, korkeus 400 gives 120, while korkeus 150 gives
        // 45, which is raised to 60.
        max(60.0, koko.korkeus * 0.3).toFloat().dp.toSp()
    }
    val kuvaus = stringResource(Res.string.count_in_number, numero)
    // The localized description is attached as the content description that screen readers get;
    // the shadow is 20% black, offset 8 downward, with blur radius 16.
    Text(
        numero.toString(),
        modifier.semantics { contentDescription = kuvaus },
        color = when (numero) {
            // Only the number 1 takes the primary colour, and every other value uses onSurface.
            1 -> MaterialTheme.colorScheme.primary
            else -> MaterialTheme.colorScheme.onSurface
        },
        style = TextStyle(
            fontSize = fontSize,
            fontWeight = FontWeight.Black,
            shadow = Shadow(Color.Black.copy(alpha = 0.2f), Offset(0.0f, 8.0f), 16f)
        ),
    )
}
