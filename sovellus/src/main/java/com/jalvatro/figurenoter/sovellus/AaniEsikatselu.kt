/*
 * Lets the user adjust and correct a chord analysis before it becomes a Kappale. AaniEsikatselu
 * holds the meter, bar-start offset, tempo factor, text and the epävarmat list as Compose state.
 * The tempo factor picks a halved, doubled or unchanged analysis. An effect turns that analysis,
 * the meter and the offset into editable text through Aanituonti.sointukulku. Every text state is
 * parsed by Aanituonti.kappale, reported through tulos and drawn with Nuottisivu. Tahtilajivalinta
 * and Askellin supply the meter dropdown and the −/+ stepper for the left-hand controls.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import com.jalvatro.figurenoter.aani.Aanituonti
import com.jalvatro.figurenoter.aani.Sointuanalyysi
import com.jalvatro.figurenoter.aani.sävellaji
import com.jalvatro.figurenoter.aani.puolitettu
import com.jalvatro.figurenoter.aani.tuplattu
import com.jalvatro.figurenoter.sovellus.piirto.Nuottisivu
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Näkymä
import com.jalvatro.figurenoter.ydin.Syötevirhe
import com.jalvatro.figurenoter.ydin.Tahtilaji
import com.jalvatro.figurenoter.ydin.nimi
import com.jalvatro.figurenoter.ydin.valittavat

import kotlin.math.roundToInt

import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.audio_bar_starts
import lanrotix.sovellus.generated.resources.audio_correct_hint
import lanrotix.sovellus.generated.resources.audio_tempo
import lanrotix.sovellus.generated.resources.time_signature

import org.jetbrains.compose.resources.stringResource

/** Tahtilajin valinta pudotusvalikosta; valittu tahtilaji merkitään valikossa rastilla. */
@Composable
internal fun Tahtilajivalinta(valittu: Tahtilaji, valitse: (Tahtilaji) -> Unit) {
    // Whether the menu is open is local to this composable; choosing an item or dismissing the
    // menu closes it.
    var auki by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(Res.string.time_signature))
        Box {
            TextButton(
                onClick = { auki = true },
                modifier = Modifier.testTag("aani.tahtilaji"),
            ) {
                Text(valittu.nimi)
                Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
            }
            DropdownMenu(expanded = auki, onDismissRequest = { auki = false }) {
                // Every selectable meter is listed, so the current one appears too, and choosing
                // it again still calls valitse.
                Tahtilaji.valittavat.forEach { t ->
                    DropdownMenuItem(
                        text = { Text((if (t == valittu) "✓ " else "") + t.nimi) },
                        onClick = { auki = false; valitse(t) },
                        modifier = Modifier.testTag("aani.tahtilaji.${t.nimi}"),
                    )
                }
            }
        }
    }
}

/** Askellin: teksti vasemmalla, −/+ oikealla. null poistaa painikkeen käytöstä (ääripiste). */
@Composable
internal fun Askellin(teksti: String, vähennä: (() -> Unit)?, lisää: (() -> Unit)?, modifier: Modifier = Modifier) {
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 lets the label take the spare width, which pushes both buttons to the right
        // edge.
        Text(teksti, modifier = Modifier.weight(1f))
        // When vähennä is null the button is disabled, so the safe call never runs on a null
        // callback.
        IconButton(onClick = { vähennä?.invoke() }, enabled = vähennä != null) {
            Icon(Icons.Filled.Remove, contentDescription = null)
        }
        IconButton(onClick = { lisää?.invoke() }, enabled = lisää != null) {
            Icon(Icons.Filled.Add, contentDescription = null)
        }
    }
}

/** Äänestä tunnistetun sointukulun esikatselu: säädöt ja muokattava teksti vasemmalla, nuotit oikealla. */
@Composable
fun AaniEsikatselu(
    analyysi: Sointuanalyysi,
    nimi: String,
    alkutahtilaji: Tahtilaji,
    tulos: (Kappale?) -> Unit,
    modifier: Modifier = Modifier,
) {
    var tahtilaji by remember { mutableStateOf(alkutahtilaji) }
    // This is zero-based, valid from 0 to iskujaTahdissa(tahtilaji) − 1; the label adds one when
    // it is shown.
    var siirto by remember { mutableIntStateOf(0) }    // tahdin alun siirto iskuina
    var tempokerroin by remember { mutableIntStateOf(0) }    // −1 puolitettu, 0 sellaisenaan, 1 tuplattu
    var teksti by remember { mutableStateOf("") }
    var epävarmat by remember { mutableStateOf(emptyList<Int>()) }

    // Remembered per analyysi and tempokerroin, so the halved or doubled analysis is rebuilt only
    // when one of those two changes.
    val käytetty = remember(analyysi, tempokerroin) {
        when (tempokerroin) { -1 -> analyysi.puolitettu(); 1 -> analyysi.tuplattu(); else -> analyysi }
    }
    LaunchedEffect(käytetty, tahtilaji, siirto) {
        // Switching to a meter with fewer beats can leave siirto past the last beat. For example,
        // offset 3 in a four-beat bar clamps to 2 if the new meter gives 3 beats. The changed key
        // can then relaunch this effect.
        siirto = siirto.coerceAtMost(Aanituonti.iskujaTahdissa(tahtilaji) - 1)
        Aanituonti.sointukulku(käytetty, tahtilaji, siirto).let {
            // This overwrites any hand edits in teksti whenever the analysis, meter or offset
            // changes.
            teksti = it.teksti
            epävarmat = it.epävarmat
        }
    }
    // Reparses on every edit. Only Syötevirhe is turned into a failure; any other exception
    // still propagates out of composition.
    val kappale = remember(teksti, tahtilaji, epävarmat) {
        try {
            // The key comes from analyysi.sävellaji, not from the tempo-adjusted käytetty.
            // epävarmat is passed on unchanged from the last generated progression.
            Result.success(
                Aanituonti.kappale(teksti, tahtilaji, nimi, Aanituonti.sävellaji(analyysi.sävellaji), epävarmat)
            )
        } catch (e: Syötevirhe) {
            Result.failure(e)
        }
    }
    // Runs once per new Result. A parse failure reports null, so the caller sees each valid
    // Kappale or its absence.
    LaunchedEffect(kappale) { tulos(kappale.getOrNull()) }

    Row(modifier = modifier, verticalAlignment = Alignment.Top) {
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight().padding(16.dp).widthIn(min = 280.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A new meter goes through the effect above, which regenerates the text and may clamp
            // siirto.
            Tahtilajivalinta(tahtilaji) { tahtilaji = it }

            val iskuja = Aanituonti.iskujaTahdissa(tahtilaji)
            Askellin(
                teksti = stringResource(Res.string.audio_bar_starts, siirto + 1),
                vähennä = if (siirto > 0) ({ siirto-- }) else null,
                lisää = if (siirto < iskuja - 1) ({ siirto++ }) else null,
                modifier = Modifier.testTag("aani.siirto"),
            )

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shows the tempo of the analysis currently in use, so it halves or doubles along
                // with the −/+ buttons.
                Text(stringResource(Res.string.audio_tempo, käytetty.tempo.roundToInt()))
                Spacer(Modifier.weight(1f))
                // tempokerroin stays within −1..1 because each button is disabled at its end.
                OutlinedButton(onClick = { tempokerroin-- }, enabled = tempokerroin > -1) {
                    Icon(Icons.Filled.Remove, contentDescription = null)
                }
                OutlinedButton(onClick = { tempokerroin++ }, enabled = tempokerroin < 1) {
                    Icon(Icons.Filled.Add, contentDescription = null)
                }
            }

            Text(
                stringResource(Res.string.audio_correct_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(
                value = teksti,
                onValueChange = { teksti = it },
                modifier = Modifier.weight(1f).fillMaxWidth().testTag("aani.sointukulku"),
                textStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrect = false),
            )

            // Only a Syötevirhe can sit in the failure, because it is the only exception caught,
            // so this cast succeeds whenever parsing failed.
            val virhe = kappale.exceptionOrNull() as? Syötevirhe
            if (virhe != null) Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Warning, contentDescription = null, tint = MaterialTheme.colorScheme.error)
                // The error's viesti goes through käännä before it is shown.
                Text(käännä(virhe.viesti), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }

        VerticalDivider()

        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxHeight().background(Color.White)) {
            // maxWidth.value is the width in dp as a Float. The 16 dp padding on each side is
            // subtracted below, with a 200 floor: 300 gives 268, and 150 gives 200.
            val leveys = maxWidth.value
            // While the text does not parse, the notes panel stays blank white and the error shows
            // on the left.
            kappale.getOrNull()?.let { k ->
                Box(modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                    // The page is drawn at scale 0.8 in the soinnut view, inside a vertical scroll
                    // for tall results.
                    Nuottisivu(
                        kappale = k,
                        leveys = maxOf(200f, leveys - 32),
                        mittakaava = 0.8F,
                        näkymä = Näkymä.soinnut,
                    )
                }
            }
        }
    }
}
