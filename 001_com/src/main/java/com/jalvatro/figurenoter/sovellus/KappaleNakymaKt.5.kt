package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.TransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.jalvatro.figurenoter.sovellus.editori.Editori
import com.jalvatro.figurenoter.sovellus.editori.Lajinvaihtoilmoitus
import com.jalvatro.figurenoter.sovellus.editori.Paneeli
import com.jalvatro.figurenoter.sovellus.piirto.Nuottitekstit
import com.jalvatro.figurenoter.sovellus.piirto.Zoomaus
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Näkymä
import com.jalvatro.figurenoter.ydin.Sivuasettelu

/** Paperinäkymä: asettelu lasketaan alueen leveydestä ja paperi näytetään pystyvieritettävänä. */
@Composable
private fun BoxWithConstraintsScope.nakymaSisalto(
    zoomaus: TransformableState,
    perus: Float,
    editori: Editori,
    kappale: Kappale,
    mittakaava: Float,
    tekstit: Nuottitekstit,
    alueenLeveys: MutableFloatState,
    nipistys: MutableFloatState,
    tallennettu: MutableFloatState,
    otsikkoAuki: MutableState<Boolean>,
    fontti: FontFamily,
    soiva: MutableState<SoivaPaikka?>,
) {
    val leveys = maxWidth.value
    // Written on every recomposition, so the stored width follows the current constraints after
    // padding.
    alueenLeveys.value = leveys
    // Kun nipistys on päättynyt, sen kerroin siirretään tallennettuun zoomaukseen ja nipistys palautetaan ykköseksi.
    if (!zoomaus.isTransformInProgress && nipistys.value != 1f) {
        // The clamped product becomes the new base, e.g. base 1.5 and pinch 2 store rajaa(3.0).
        // Resetting the pinch to 1 keeps the finished gesture from being applied twice.
        tallennettu.value = Zoomaus.rajaa(perus * nipistys.value)
        nipistys.value = 1f
    }
    val sisä = paperinSisäleveys(leveys)
    val sävelet = editori.tila.paneeli == Paneeli.sävelet
    val tahtejaRivilla = TahtejaRivilla.nykyinen
    val tasaisetRivit = TahtejaRivilla.tasaisetNyt
    // Lasketaan uudelleen vain kun jokin avaimista (kappale, leveys, mittakaava, paneeli, tekstit, rivitysasetukset) vaihtuu.
    val asettelu = remember(kappale, sisä, mittakaava, sävelet, tekstit, tahtejaRivilla, tasaisetRivit) {
        // The layout works in unscaled units, so the inner width is divided by the scale: 600 at
        // scale 1.5 gives a layout 400 wide.
        Sivuasettelu(kappale, sisä / mittakaava, Näkymä.melodia, tekstit.mitoitus, sävelet, tahtejaRivilla, tasaisetRivit)
    }
    Box(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter,
    ) {
        Box(
            modifier = Modifier
                .padding(16.dp)
                .shadow(10.dp, RoundedCornerShape(14.dp))
                .background(Teema.paperi, RoundedCornerShape(14.dp))
                .padding(28.dp),
        ) {
            PaperinTeema { paperinSisalto(sisä, mittakaava, editori, asettelu, tekstit, kappale, otsikkoAuki, fontti, soiva) }
        }
    }
    // Lajinvaihdon ilmoitus näkymän yläreunassa.
    Lajinvaihtoilmoitus(kappale.laji, Modifier.align(Alignment.TopCenter).padding(top = 12.dp))
}

/** Sisältöalue reunuksineen; nipistyszoomaus toimii koko alueella. */
@Composable
private fun nakymaReunat(
    zoomaus: TransformableState,
    perus: Float,
    editori: Editori,
    kappale: Kappale,
    mittakaava: Float,
    tekstit: Nuottitekstit,
    alueenLeveys: MutableFloatState,
    nipistys: MutableFloatState,
    tallennettu: MutableFloatState,
    otsikkoAuki: MutableState<Boolean>,
    fontti: FontFamily,
    soiva: MutableState<SoivaPaikka?>,
    reunat: PaddingValues,
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .padding(reunat)
            .transformable(zoomaus, lockRotationOnZoomPan = true),
    ) {
        nakymaSisalto(zoomaus, perus, editori, kappale, mittakaava, tekstit, alueenLeveys, nipistys, tallennettu, otsikkoAuki, fontti, soiva)
    }
}

/** Takaisin-painike toimii vaiheittain sen mukaan, mikä on auki. */
private fun takaisinPainettu(
    editori: Editori,
    sulje: () -> Unit,
    esitysTila: MutableState<Pair<Kappale, Int>?>,
    toistoTila: MutableState<Toisto?>,
    soivaTila: MutableState<SoivaPaikka?>,
) {
    // Each press does only one step: with a performance open and split mode on, leaving takes
    // three presses.
    when {
        // Ensin suljetaan esitys, sitten rivijakotila; lopuksi tallennetaan ja suljetaan näkymä.
        esitysTila.value != null -> esitysTila.value = null
        // The copy changes only the split flag and keeps the rest of the editor state.
        editori.tila.rivijakotila -> editori.tila = editori.tila.copy(rivijakotila = false)
        else -> {
            // Playback is stopped before saving and closing, only when something is playing.
            if (toistoTila.value != null) pysäytä(toistoTila, soivaTila)
            editori.tallenna()
            sulje()
        }
    }
}
