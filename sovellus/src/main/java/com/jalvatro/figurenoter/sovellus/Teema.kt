/*
 * Defines the app's Material 3 colour schemes and the serif font for notes. The Teema object's
 * getters pick a light or dark colour from the system dark-mode flag. The Teema composable builds
 * a dark scheme from those getters, or falls back to the shared light scheme. PaperinTeema always
 * uses the light scheme and sets the content colour to match it.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.runtime.CompositionLocalProvider
import org.jetbrains.compose.resources.Font
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.notoserif_bold
import lanrotix.sovellus.generated.resources.notoserif_italic
import lanrotix.sovellus.generated.resources.notoserif_regular

/**
 * Sovelluksen värit vaalealle ja tummalle tilalle.
 */
object Teema {
    /**
     * These getters are composable because isSystemInDarkTheme can only be read during
     * composition; pohjaYlä also serves as the dark scheme's background and surface.
     */
    val pohjaYlä: Color @Composable get() = vaaleaTaiTumma(Color(0xFFF6EFE2), Color(0xFF2B251F))
    val pohjaAla: Color @Composable get() = vaaleaTaiTumma(Color(0xFFE6DAC4), Color(0xFF1C1814))
    val paperi: Color @Composable get() = vaaleaTaiTumma(Color(0xFFFDFAF3), Color(0xFFF4EEE2))
}

/**
 * Serves as both primary and secondary in the light scheme.
 */
private val sininen = Color(0xFF1565C0)

@Composable
private fun vaaleaTaiTumma(vaalea: Color, tumma: Color): Color =
    if (isSystemInDarkTheme()) tumma else vaalea

@Composable
private fun vaaleatVärit() = lightColorScheme(
    primary = sininen,
    secondary = sininen,
    background = Color(0xFFF6EFE2),
    surface = Color(0xFFF6EFE2),
    surfaceContainerLow = Color(0xFFFDFAF3),
    secondaryContainer = Color(0xFFE9DFCB),
)

/** Sovelluksen teema: tumma tai vaalea järjestelmän asetuksen mukaan. */
@Composable
fun Teema(sisältö: @Composable () -> Unit) {
    // In dark mode Teema.pohjaYlä resolves to its dark value, so the scheme's background and
    // surface equal it.
    val värit = if (isSystemInDarkTheme()) {
        darkColorScheme(
            primary = Color(0xFF90CAF9),
            secondary = Color(0xFF90CAF9),
            background = Teema.pohjaYlä,
            surface = Teema.pohjaYlä,
            surfaceContainerLow = Color(0xFF2A241E),
            secondaryContainer = Color(0xFF4A3F33),
        )
    } else vaaleatVärit()
    MaterialTheme(colorScheme = värit, content = sisältö)
}

/** Aina vaalea "paperi"-teema, myös järjestelmän tummassa tilassa; sisällön väri on pinnan päällä käytettävä väri. */
@Composable
fun PaperinTeema(sisältö: @Composable () -> Unit) {
    MaterialTheme(colorScheme = vaaleatVärit()) {
        // MaterialTheme alone does not set LocalContentColor, so onSurface is provided to keep
        // text readable on the light scheme even under a dark parent.
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurface, content = sisältö)
    }
}

/** Nuottien fontti: Noto Serif (tavallinen, lihavoitu ja kursiivi) sovelluksen resursseista. */
@Composable
fun nuottifontti(): FontFamily = FontFamily(
    Font(Res.font.notoserif_regular, FontWeight.Normal),
    Font(Res.font.notoserif_bold, FontWeight.Bold),
    Font(Res.font.notoserif_italic, FontWeight.Normal, FontStyle.Italic),
)
