package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvatro.figurenoter.sovellus.editori.Editori
import com.jalvatro.figurenoter.sovellus.editori.MuokattavaSivu
import com.jalvatro.figurenoter.sovellus.piirto.Nuottitekstit
import com.jalvatro.figurenoter.sovellus.piirto.Paperi
import com.jalvatro.figurenoter.sovellus.piirto.SoivaPaikka
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Sivuasettelu
import com.jalvatro.figurenoter.ydin.getTekijärivi
import com.jalvatro.figurenoter.ydin.tahdinNumero
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.bars_per_line_bar
import lanrotix.sovellus.generated.resources.bars_per_line_pickup
import lanrotix.sovellus.generated.resources.composer
import lanrotix.sovellus.generated.resources.line_too_wide
import lanrotix.sovellus.generated.resources.one_bar_per_line_bar
import lanrotix.sovellus.generated.resources.one_bar_per_line_pickup
import lanrotix.sovellus.generated.resources.song_title
import org.jetbrains.compose.resources.stringResource

@Composable
private fun KappaleColumnContent(
    sisä: Float,
    mittakaava: Float,
    editori: Editori,
    asettelu: Sivuasettelu,
    tekstit: Nuottitekstit,
    kappale: Kappale,
    otsikkoAuki: MutableState<Boolean>,
    fontti: FontFamily,
    soiva: MutableState<SoivaPaikka>,
) {
    // Width comes from sisä in dp; spacing scales, so mittakaava 0.5 gives 8 dp gaps.
    Column(
        modifier = Modifier.width(sisä.dp),
        verticalArrangement = Arrangement.spacedBy((16 * mittakaava).dp),
    ) {
        // The whole title block is tappable and only sets otsikkoAuki to true; closing it is left
        // to the state's other users.
        Column(
            modifier = Modifier.testTag("otsikko").clickable { otsikkoAuki.value = true },
            verticalArrangement = Arrangement.Top,
        ) {
            Column {
                val tekijärivi = getTekijärivi(kappale)
                // An empty title shows a gray placeholder; the name itself stays empty.
                Text(
                    text = kappale.nimi.ifEmpty { stringResource(Res.string.song_title) },
                    color = if (kappale.nimi.isEmpty()) Color.Gray else Paperi.teksti,
                    fontSize = (26 * mittakaava).sp,
                    fontFamily = fontti,
                )
                // With no author line a placeholder shows at alpha 0.35; a real line shows at 0.7.
                Text(
                    text = tekijärivi?.let { käännä(it) } ?: stringResource(Res.string.composer),
                    color = Paperi.teksti.copy(alpha = if (tekijärivi == null) 0.35f else 0.7f),
                    fontSize = (14 * mittakaava).sp,
                    fontStyle = FontStyle.Italic,
                    fontFamily = fontti,
                )
            }
        }
        // Reading soiva.value here lets a change of playing position recompose the page.
        MuokattavaSivu(editori, asettelu, tekstit, mittakaava, soiva.value)
        // Rivin tahtimäärä jäi pyydettyä pienemmäksi: kerrotaan, mikä tahti esti.
        val tahtimäärä = asettelu.tahtimäärä
        val kuristin = tahtimäärä?.esteenä
        // The bar-count notice needs a shorter line than requested and a known limiting bar;
        // otherwise the too-wide warning may show, so at most one notice appears.
        if (tahtimäärä != null && tahtimäärä.tahtejaRivilla < tahtimäärä.pyydetty && kuristin != null) {
            // A null bar number selects the pickup wording instead of one naming the bar.
            val tahti = tahdinNumero(kappale, kuristin)
            val teksti = when {
                // The one-bar strings take no bar count, so that case is handled apart from the
                // general ones.
                tahtimäärä.tahtejaRivilla == 1 && tahti != null ->
                    stringResource(Res.string.one_bar_per_line_bar, tahti, tahtimäärä.pyydetty)
                tahtimäärä.tahtejaRivilla == 1 ->
                    stringResource(Res.string.one_bar_per_line_pickup, tahtimäärä.pyydetty)
                tahti != null ->
                    stringResource(Res.string.bars_per_line_bar, tahtimäärä.tahtejaRivilla, tahti, tahtimäärä.pyydetty)
                else ->
                    stringResource(Res.string.bars_per_line_pickup, tahtimäärä.tahtejaRivilla, tahtimäärä.pyydetty)
            }
            // The notice uses fixed sizes and does not scale with mittakaava.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.Info,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Color.Gray,
                )
                Text(
                    text = teksti,
                    modifier = Modifier.testTag("rivi.tahtimaara"),
                    color = Color.Gray,
                    fontSize = 13.sp,
                )
            }
        } else if (asettelu.ylileveätRivit.isNotEmpty()) {
            Text(
                text = stringResource(Res.string.line_too_wide),
                color = Color(0xFFE65100),
                fontSize = 13.sp,
            )
        }
        // Extra verses follow the page, one text each; an empty list adds nothing.
        kappale.lisäsäkeistöt.forEach { säe ->
            Text(
                text = säe,
                color = Paperi.teksti,
                fontSize = (13 * mittakaava).sp,
                fontFamily = fontti,
            )
        }
    }
}
