/*
 * Renders one song's score page as a column of the given width: a title block, the laid-out
 * notation, then any extra verses. The layout comes from a remembered Sivuasettelu and is handed
 * to Nuotit together with the note texts, the scale and the playback markers. Every dp and sp size
 * here is a base value multiplied by mittakaava.
 */
package com.jalvatro.figurenoter.sovellus.piirto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvatro.figurenoter.sovellus.käännä
import com.jalvatro.figurenoter.sovellus.nuottifontti
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Näkymä
import com.jalvatro.figurenoter.ydin.Sivuasettelu
import com.jalvatro.figurenoter.ydin.tekijärivi

import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.untitled_song

import org.jetbrains.compose.resources.stringResource

/**
 * Yhden kappaleen nuottisivun sisältö: otsikko, tekijärivi, nuotit ja lisäsäkeistöt
 * annetun [leveys]-arvon levyisenä sarakkeena. Kaikki mitat skaalautuvat kertoimella
 * [mittakaava].
 */
@Composable
fun Nuottisivu(
    kappale: Kappale,
    leveys: Float,
    mittakaava: Float = 1f,
    näkymä: Näkymä? = Näkymä.melodia,
    soivaTahti: Int? = null,
    soivaPaikka: SoivaPaikka? = null,
    tahtejaRivilla: Int? = null,
    tasaisetRivit: Boolean = false,
) {
    // The same tekstit object feeds the layout's mitoitus and is passed to Nuotit, and it is a
    // remember key, so a new instance recomputes the layout.
    val tekstit = rememberNuottitekstit()
    val fontti = nuottifontti()
    // Asettelu lasketaan mittakaavattomalla leveydellä ja muistetaan, kunnes jokin sen
    // syötteistä muuttuu.
    val asettelu = remember(
        kappale, leveys, mittakaava, näkymä, tekstit,
        tahtejaRivilla, tasaisetRivit,
    ) {
        // With leveys 400 and mittakaava 2 the layout is computed for a width of 200.0; a null
        // näkymä falls back to Näkymä.melodia.
        Sivuasettelu(
            kappale, (leveys / mittakaava).toDouble(), näkymä ?: Näkymä.melodia, tekstit.mitoitus,
            tahtejaRivilla = tahtejaRivilla, tasaisetRivit = tasaisetRivit,
        )
    }
    // The outer width stays the unscaled leveys in dp, while the gaps scale, for example 16
    // becomes 32 dp at scale 2.
    Column(
        modifier = Modifier.width(leveys.dp),
        verticalArrangement = Arrangement.spacedBy((16 * mittakaava).dp),
    ) {
        // Otsikkolohko: nimi ja sen alla valinnainen tekijärivi.
        Column(verticalArrangement = Arrangement.spacedBy((4 * mittakaava).dp)) {
            // An empty song name is replaced by the localized untitled string, and the heading
            // semantics marks the title for accessibility services.
            Text(
                text = kappale.nimi.ifEmpty { stringResource(Res.string.untitled_song) },
                modifier = Modifier.semantics { heading() },
                color = Paperi.teksti,
                fontSize = (26 * mittakaava).sp,
                fontFamily = fontti,
            )
            // The author line appears only when tekijärivi is non-null; it is passed through
            // käännä and drawn at 70% opacity.
            kappale.tekijärivi?.let { tekijät ->
                Text(
                    text = käännä(tekijät),
                    color = Paperi.teksti.copy(alpha = 0.7f),
                    fontSize = (14 * mittakaava).sp,
                    fontStyle = FontStyle.Italic,
                    fontFamily = fontti,
                )
            }
        }
        // soivaTahti and soivaPaikka are not remember keys, so a change in playback position
        // redraws the notation without rebuilding the layout.
        Nuotit(
            asettelu = asettelu,
            tekstit = tekstit,
            mittakaava = mittakaava,
            soivaTahti = soivaTahti,
            soivaPaikka = soivaPaikka,
        )
        // Lisäsäkeistöt näytetään tekstinä nuottien alla.
        if (kappale.lisäsäkeistöt.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy((10 * mittakaava).dp)) {
                // Each verse string becomes its own Text, in list order.
                kappale.lisäsäkeistöt.forEach { säkeistö ->
                    Text(
                        text = säkeistö,
                        color = Paperi.teksti,
                        fontSize = (13 * mittakaava).sp,
                        fontFamily = fontti,
                    )
                }
            }
        }
    }
}
