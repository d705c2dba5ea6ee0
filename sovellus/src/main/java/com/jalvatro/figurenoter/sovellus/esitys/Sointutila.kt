/*
 * Renders the live chord view: the current and following chord changes are picked from the
 * timeline by the display's chord index and drawn side by side as scaled chord boxes, above a row
 * of dots for the beats of the time signature. Sointulaatikko sizes a Canvas in dp from the
 * measured box width and a fixed 24-unit height, then scales the drawing so the box painter works
 * in those same logical units.
 */
package com.jalvatro.figurenoter.sovellus.esitys

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.jalvatro.figurenoter.soitin.esitys.Koko
import com.jalvatro.figurenoter.sovellus.piirto.kuvaus
import com.jalvatro.figurenoter.sovellus.piirto.piirräSointulaatikko
import com.jalvatro.figurenoter.sovellus.piirto.Nuottitekstit
import com.jalvatro.figurenoter.ydin.Aikajana
import com.jalvatro.figurenoter.ydin.Sointu
import com.jalvatro.figurenoter.ydin.iskuja
import com.jalvatro.figurenoter.ydin.näyttönimi

import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.next_chord

import kotlin.math.min

import org.jetbrains.compose.resources.stringResource

// sointulaatikon mitat logiikkayksikön mittakaavassa
private const val laatikonKorkeus = 18.0
/**
 * Empty band above the box inside the 24-unit canvas; together with the 18-unit box height it
 * fills the canvas exactly (6 + 18 = 24).
 */
private const val ylävara = 6.0

/**
 * Nykyisen soinnun suuri laatikko, sen vieressä pienempi ja läpikuultava seuraava sointu sekä
 * tahtilajin iskuja näyttävä isku-indikaattori.
 */
@Composable
fun Sointutila(aikajana: Aikajana, näyttö: Esitysnäyttö, koko: Koko, tekstit: Nuottitekstit) {
    val vaihdot = aikajana.sointuvaihdot
    // getOrNull gives null past the end, so on the last change only the current box is drawn, and
    // a null chord index hides both boxes.
    val nykyinen = näyttö.sointu?.let { vaihdot.getOrNull(it) }
    val seuraava = näyttö.sointu?.let { vaihdot.getOrNull(it + 1) }
    // nykyisen soinnun laatikon mittakaava määräytyy ikkunan korkeuden ja leveyden mukaan
    val mittakaava = min(koko.korkeus * 0.45, koko.leveys * 0.3) / laatikonKorkeus
    // With koko 400 high and 1000 wide, mittakaava is min(180, 300) / 18 = 10, so the current
    // box's body is 180 dp, 45% of the height.
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy((koko.korkeus * 0.05).dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy((koko.leveys * 0.05).dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (nykyinen != null) {
                // laatikko sykkii, kun vihje on päällä
                val sykkeen = rememberInfiniteTransition()
                    .animateFloat(1f, 1.06f, infiniteRepeatable(tween(900), RepeatMode.Reverse))
                // The transition runs either way, swinging between 1 and 1.06 over 900 ms and
                // back; without the hint its value is ignored and the box stays at scale 1.
                val sytke = if (näyttö.vihje) sykkeen.value else 1f
                Sointulaatikko(nykyinen.sointu, mittakaava, tekstit, Modifier.graphicsLayer { scaleX = sytke; scaleY = sytke })
            }
            if (seuraava != null) {
                // seuraava sointu pienempänä ja läpikuultavana
                val kuvausTeksti = stringResource(Res.string.next_chord, seuraava.sointu.näyttönimi(tekstit.kirjaimet))
                // Half the current box's scale, so 90 dp in the example above, and 55% opacity.
                Sointulaatikko(
                    seuraava.sointu,
                    mittakaava / 2,
                    tekstit,
                    Modifier.graphicsLayer { alpha = 0.55f }.semantics { contentDescription = kuvausTeksti },
                )
            }
        }
        // isku-indikaattori näyttää tahtilajin iskut; nykyinen isku korostetaan valintavärillä
        Row(horizontalArrangement = Arrangement.spacedBy((koko.leveys * 0.03).dp), verticalAlignment = Alignment.Top) {
            val halkaisija = (koko.korkeus * 0.04).dp
            // One dot per beat; a null beat, or a beat index outside this range, leaves every dot
            // grey.
            for (i in 0 until aikajana.tahtilaji.iskuja) {
                val isku = näyttö.isku
                Box(
                    Modifier.size(halkaisija).background(
                        if (isku?.isku == i) valintaväri else Color.Gray.copy(alpha = 0.3f),
                        CircleShape,
                    ),
                )
            }
        }
    }
}

@Composable
private fun Sointulaatikko(sointu: Sointu, mittakaava: Double, tekstit: Nuottitekstit, modifier: Modifier = Modifier) {
    // Both widths come from the text measuring in tekstit and use the same logical units as the
    // 24-unit height.
    val leveys = tekstit.mitoitus.sointulaatikonLeveys(sointu)
    val nimenLeveys = tekstit.mitoitus.sointunimenLeveys(sointu)
    Canvas(
        modifier.size((leveys * mittakaava).dp, (24 * mittakaava).dp).semantics {
            contentDescription = sointu.kuvaus(tekstit.kirjaimet)
        },
    ) {
        // Scaling from the top-left corner by mittakaava times density makes one logical unit
        // mittakaava dp, matching the Canvas size above; mittakaava 10 at density 2 gives 20 px
        // per unit.
        scale((mittakaava * density).toFloat(), pivot = Offset.Zero) {
            // The box spans the full measured width and the rows from ylävara down to 24.
            piirräSointulaatikko(sointu, Rect(0f, ylävara.toFloat(), leveys.toFloat(), 24f), nimenLeveys.toFloat(), tekstit)
        }
    }
}
