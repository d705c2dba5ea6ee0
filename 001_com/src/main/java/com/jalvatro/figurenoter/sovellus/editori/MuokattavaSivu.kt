package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvatro.figurenoter.sovellus.piirto.Nuotit
import com.jalvatro.figurenoter.sovellus.piirto.Nuottitekstit
import com.jalvatro.figurenoter.sovellus.piirto.SoivaPaikka
import com.jalvatro.figurenoter.ydin.Sivuasettelu
import com.jalvatro.figurenoter.ydin.ylimääräisetTavut

val valintaväri = Color(0xFF1565C0)

/**
 * Muokkausnäkymän sivu: nuottikerros ja sen päällä muokkauseleet, vedon esikatselu,
 * rivijakokerros, raitalaput, ylimäärämerkit, sanakenttä ja tahtivalikko.
 */
@Composable
fun MuokattavaSivu(
    editori: Editori,
    asettelu: Sivuasettelu,
    tekstit: Nuottitekstit,
    mittakaava: Float,
    soiva: SoivaPaikka? = null,
) {
    val kappale = editori.kappale
    val tila = editori.tila
    val dp = LocalDensity.current.density
    // Holds the long-pressed bar index and press position. Null means the menu is closed.
    val valikko = remember { mutableStateOf<Pair<Int, Offset>?>(null) }
    // Vedon aikainen esikatselu.
    val veto = remember { mutableStateOf<Veto?>(null) }
    // Vaihtotila, jota vaihtoKuuntelu päivittää.
    val vaihto = remember { mutableStateOf(false) }
    // For example, mittakaava 2 at density 3 gives 6 px per unit. Gesture code gets pixels, while
    // layout works in units.
    val yksikköPx = mittakaava * dp     // 1 nuottiyksikkö ruudun pikseleinä

    // Pidetään muokkaustilan rivijako asettelun mukaisena.
    val synkronoiRivijako = remember(editori, asettelu) { {
        // Comparing first means tila is reassigned only when the row split really differs, so each
        // recomposition does not keep writing a new copy.
        if (editori.tila.rivijako != asettelu.rivijako)
            editori.tila = editori.tila.copy(rivijako = asettelu.rivijako)
        // The explicit Unit keeps the lambda's type as () -> Unit, which SideEffect takes.
        Unit
    } }
    // SideEffect runs after every successful composition, so editori.tila is written outside
    // composition and not while this function is still composing.
    SideEffect(synkronoiRivijako)

    // Tahtiasettelut ja mitoitus editorin käyttöön.
    val asetaTahdit = remember(editori, asettelu, tekstit) { {
        editori.tahtiasettelut = asettelu.tahdit
        editori.mitoitus = tekstit.mitoitus
    } }
    SideEffect(asetaTahdit)

    // The size in dp is layout units times mittakaava, so a width of 300 at mittakaava 1.5 gives
    // 450.dp.
    val koko = Modifier.size((asettelu.leveys * mittakaava).dp, (asettelu.korkeus * mittakaava).dp)
    Box(
        koko
            .pointerInput(asettelu, mittakaava, tila.valittu, tila.rivijakotila) {
                // rivijakotila is one of the keys, so this handler restarts when the mode toggles.
                // Returning early leaves no gesture handling here while the row split layer is
                // active.
                if (tila.rivijakotila) return@pointerInput   // eleet omistaa rivijakokerros
                awaitEachGesture {
                    eleenKasittely(editori, yksikköPx, mittakaava, dp, asettelu, veto)
                }
            }
            .pointerInput(Unit) {
                // Vaihtotilan seuranta osoitintapahtumista.
                awaitPointerEventScope { vaihtoKuuntelu(vaihto) }
            }
            .pointerInput(asettelu, mittakaava, tila.rivijakotila) {
                if (tila.rivijakotila) return@pointerInput   // rivijaon eleet omistaa kerros
                detectTapGestures(
                    onLongPress = { piste ->
                        tahtiKohdassa(mittakaava, dp, asettelu, piste.packedValue)?.let { (tahti, _) ->
                            valikko.value = tahti.indeksi to piste
                        }
                    },
                    onTap = { p ->
                        val kohta = tahtiKohdassa(mittakaava, dp, asettelu, p.packedValue)
                            ?: sointukaistanAlla(mittakaava, dp, asettelu, p.packedValue)
                        kohta?.let { (tahti, pos) ->
                            if (vaihto.value) {
                                // Vaihtotilassa tahti laajennetaan.
                                Tahtikomennot(editori).laajennaTahtiin(tahti.indeksi)
                            } else {
                                napautus(editori, tahti, pos)
                            }
                        }
                    },
                )
            },
    ) {
        // Nuottikerros toistokohdan kanssa.
        Nuotit(asettelu, tekstit, mittakaava, soiva?.let { it.tahti + 1 }, soiva)
        // Muokkauskerroksen piirto.
        Canvas(koko) {
            // This is drawn after Nuotit in the Box, so the editing marks appear on top of the
            // notes.
            piirraSivu(mittakaava, dp, asettelu, tila, editori, tekstit)
        }
        // Vedon esikatselu.
        veto.value?.let { Vedonesikatselu(it, asettelu, mittakaava, tila.raita) }

        if (tila.rivijakotila) Rivijakokerros(editori, asettelu, mittakaava)
        if (asettelu.nimilaita > 0 && !tila.rivijakotila) Raitalaput(editori, asettelu, mittakaava)

        // Ylimäärämerkit: +N tahdin oikeaan reunaan tavuraidan tasolle.
        asettelu.tahdit.forEach { tahti ->
            val yli = ylimääräisetTavut(kappale, tahti.indeksi)
            // The 26.dp and 8.dp shifts are not scaled by mittakaava, so the badge keeps a
            // constant size and inset at any zoom.
            if (yli > 0) Text("+$yli",
                modifier = Modifier
                    .offset(
                        x = ((tahti.x + tahti.leveys) * mittakaava).dp - 26.dp,
                        y = ((tahti.y + tahti.tavuraitaY) * mittakaava).dp - 8.dp,
                    )
                    .background(Color(0xFFF57C00), RoundedCornerShape(50))
                    .padding(horizontal = 5.dp),
                color = Color.White,
                fontSize = 11.sp,
            )}

        // Sanakenttä muokattavana olevalle tahdille.
        tila.sanatMuokattavana?.let { tahtiIndeksi ->
            asettelu.tahdit.firstOrNull { it.indeksi == tahtiIndeksi }?.let { tahti ->
                Sanakenttä(editori, tahti, mittakaava)
            }
        }

        // Tahtivalikko viimeisenä.
        valikko.value?.let { (indeksi, pos) ->
            Tahtivalikko(editori, indeksi, asettelu.rivijako, pos) { valikko.value = null }
        }
    }
}
