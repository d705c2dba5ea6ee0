/*
 * Draws a label for each lane of each page row, placed at that lane's vertical position and scaled
 * by mittakaava. Each label shows a track name and two toggle buttons, for mute and solo. It reads
 * the selected track, the mute set and the solo track from the editor each time it composes. A
 * click on the name calls editori.valitseRaita, and the toggles replace editori.toistoraidat with
 * the value that vaihdaMykistys or vaihdaYksin returns. A long press opens a dropdown whose open
 * flag is local remembered state.
 */
package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvatro.figurenoter.sovellus.Teema
import com.jalvatro.figurenoter.sovellus.Vihje
import com.jalvatro.figurenoter.ydin.Sivuasettelu

import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.mute
import lanrotix.sovellus.generated.resources.solo

import org.jetbrains.compose.resources.stringResource

/**
 * Raitalaput riveittäin: raidan nimi sekä mykistys- ja yksinpainike.
 */
@Composable
internal fun Raitalaput(editori: Editori, asettelu: Sivuasettelu, mittakaava: Float) {
    // A row with no measures is skipped by return@forEach, which ends only that row's pass and not
    // the whole composable. Label positions come from the row's first measure alone, and no other
    // measure in the row is read.
    asettelu.rivit.forEach { rivi ->
        val tahti = rivi.tahdit.firstOrNull() ?: return@forEach
        // Lane 0 is dropped when kaista(0) returns null, and the extra lanes follow in order, so
        // each remaining lane gets one label.
        val kaistat = listOfNotNull(tahti.kaista(0)) + tahti.lisäkaistat
        // Example: with tahti.y = 100, kaista.y = 50 and mittakaava = 1.5, the box sits at y = 225
        // dp and is 63 dp tall (42 × 1.5). Its width is asettelu.nimilaita scaled the same way.
        kaistat.forEach { kaista ->
            Box(
                Modifier.offset(x = 0.dp, y = ((tahti.y + kaista.y) * mittakaava).dp).size(
                    width = (asettelu.nimilaita * mittakaava).dp,
                    height = (42.0 * mittakaava).dp,
                ),
            ) {
                // The label gets only the lane's track index, and every state lookup inside it is
                // keyed by that index.
                Raitalappu(editori, kaista.raita, mittakaava)
            }
        }
    }
}

/** Yhden raidan lappu: nimen napsautus valitsee raidan, pitkä painallus avaa raitavalikon ja mute/solo vaihtavat toistoraidat. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Raitalappu(editori: Editori, raita: Int, mittakaava: Float) {
    // These three flags are recomputed from the editor on every recomposition. Because the solo
    // flag is an equality test, at most one label shows solo as on.
    val valittu = editori.tila.raita == raita
    val mykistetty = raita in editori.toistoraidat.mykistetyt
    val yksin = editori.toistoraidat.yksin == raita
    // The menu's open flag belongs to this label's composition and is not shared with other labels
    // or with the editor.
    var valikko by remember { mutableStateOf(false) }
    val muoto = RoundedCornerShape((4 * mittakaava).dp)
    // Raidan tila ruudunlukijalle (stateDescription).
    val arvo = editori.kappale.raitalapunArvo(raita)
    // The backgrounds are stacked: opaque paper first, then a 12% valintaväri tint only when the
    // track is selected, so the page under the label never shows through. The border is added only
    // when the track is selected.
    Box(
        modifier = Modifier
            .padding(top = 1.dp, end = (4 * mittakaava).dp, bottom = 1.dp)
            .background(Teema.paperi, muoto)
            .background(if (valittu) valintaväri.copy(alpha = 0.12f) else Color.Transparent, muoto)
            .then(if (valittu) Modifier.border(1.5.dp, valintaväri, muoto) else Modifier),
    ) {
        Column {
            // weight(1f) gives the name whatever column height the button row leaves. Only the
            // name is clickable: a tap selects the track and a long press sets valikko.
            Text(
                text = editori.kappale.näytettäväRaidanNimi(raita),
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .combinedClickable(
                        onClick = { editori.valitseRaita(raita) },
                        onLongClick = { valikko = true },
                    )
                    .semantics {
                        // These values let accessibility services report whether the track is
                        // selected, along with the value from raitalapunArvo.
                        selected = valittu
                        stateDescription = arvo
                    }
                    .testTag("raita-$raita")
                    .padding(start = (3 * mittakaava).dp, end = (3 * mittakaava).dp, top = (3 * mittakaava).dp),
                color = if (valittu) valintaväri else Color.Black.copy(alpha = 0.75f),
                fontSize = (10 * mittakaava).sp,
                fontWeight = if (valittu) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                modifier = Modifier.padding(start = (3 * mittakaava).dp, bottom = (3 * mittakaava).dp),
                horizontalArrangement = Arrangement.spacedBy((2 * mittakaava).dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The mute toggle assigns the value returned by vaihdaMykistys back to
                // editori.toistoraidat, which is the property the flags above read.
                Kuvakepainike(
                    nimi = stringResource(Res.string.mute),
                    kuvake = Icons.AutoMirrored.Filled.VolumeOff,
                    päällä = mykistetty,
                    tunniste = "raita-$raita-mykista",
                    mittakaava = mittakaava,
                ) { editori.toistoraidat = editori.toistoraidat.vaihdaMykistys(raita) }
                // The solo toggle works the same way through vaihdaYksin.
                Kuvakepainike(
                    nimi = stringResource(Res.string.solo),
                    kuvake = Icons.Filled.Headphones,
                    päällä = yksin,
                    tunniste = "raita-$raita-yksin",
                    mittakaava = mittakaava,
                ) { editori.toistoraidat = editori.toistoraidat.vaihdaYksin(raita) }
            }
        }
        // Both a dismiss request and the callback passed to the menu contents reset valikko, which
        // closes the menu.
        DropdownMenu(expanded = valikko, onDismissRequest = { valikko = false }) {
            RaitaValikonSisalto(editori, raita) { valikko = false }
        }
    }
}

/** Pieni kuvakepainike vihjeellä; päällä-tila näkyy korostusvärinä. */
@Composable
private fun Kuvakepainike(
    nimi: String,
    kuvake: ImageVector,
    päällä: Boolean,
    tunniste: String,
    mittakaava: Float,
    toiminto: () -> Unit,
) {
    // Vihje receives the same nimi that the icon uses as its contentDescription.
    Vihje(nimi) {
        // The base size is 16 × 14, so mittakaava = 2 gives 32 × 28 dp. The selected semantics
        // mirror päällä.
        Box(
            Modifier.size(width = (16 * mittakaava).dp, height = (14 * mittakaava).dp)
                .background(
                    if (päällä) valintaväri else Color.Transparent,
                    RoundedCornerShape((3 * mittakaava).dp),
                )
                .clickable(onClick = toiminto)
                .semantics { selected = päällä }
                .testTag(tunniste),
        ) {
            // The icon is tinted white on the filled highlight when on, and 45% black otherwise.
            Icon(
                imageVector = kuvake,
                contentDescription = nimi,
                modifier = Modifier.padding((2 * mittakaava).dp).size((10 * mittakaava).dp),
                tint = if (päällä) Color.White else Color.Black.copy(alpha = 0.45f),
            )
        }
    }
}
