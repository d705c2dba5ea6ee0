package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvatro.figurenoter.sovellus.nuottifontti
import com.jalvatro.figurenoter.ydin.Tahtiasettelu
import com.jalvatro.figurenoter.ydin.sanat
import kotlin.math.max
import kotlin.math.roundToInt

/** Valitun tahdin sanakentän kehyksen väri. */
private val valintaväri = Color(0xFF1565C0)

/**
 * Valitun tahdin sanakenttä, joka sijoitetaan tahdin kohdalle.
 *
 * Enter ja numeronäppäimistön Enter siirtävät seuraavaan tahtiin eivätkä lisää merkkiä:
 * näppäin napataan onPreviewKeyEvent-vaiheessa ennen kuin tekstikenttä käsittelee sen.
 */
@Composable
private fun Sanakenttä(editori: Editori, t: Tahtiasettelu, mittakaava: Float) {
    val i = t.indeksi
    // Visible line count follows the syllable track height, never below 1; for example, a height
    // of 50 gives 50 / 22 ≈ 2.27, so 2 lines, and a height of 10 rounds to 0 and is raised to 1.
    val rivejä = max((t.tavuraitaKorkeus / 22.0).roundToInt(), 1)
    // Keyed by the bar index, so selecting another bar reloads that bar's words instead of keeping
    // the previous text.
    var teksti by remember(i) { mutableStateOf(sanat(editori.kappale, i)) }
    val fokus = remember { FocusRequester() }
    // Also reset per bar, so only a real focused-to-unfocused transition in this bar triggers a
    // save.
    var oliFokus by remember(i) { mutableStateOf(false) }

    // Tallentaa kentän sanat ja siirtyy seuraavaan tahtiin.
    fun seuraava() {
        editori.asetaSanat(i, teksti)
        editori.siirry(i + 1)
    }

    BasicTextField(
        value = teksti,
        onValueChange = { uusi ->
            teksti = uusi
            editori.asetaSanat(i, uusi)
        },
        modifier = Modifier
            .offset { IntOffset((t.x * mittakaava).roundToInt(), (t.y * mittakaava).roundToInt()) }
            .width(max(t.leveys * mittakaava, 180.0).dp)
            .background(Color.White, RoundedCornerShape(4.dp))
            .border(1.5.dp, valintaväri, RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp, vertical = 2.dp)
            .focusRequester(fokus)
            .onPreviewKeyEvent { e ->
                if (e.key == Key.Enter || e.key == Key.NumPadEnter) {
                    // Key-up is consumed too, so neither half of the Enter press reaches the text
                    // field as a newline.
                    if (e.type == KeyEventType.KeyDown) seuraava()
                    true
                } else {
                    // Other keys pass through to normal text editing.
                    false
                }
            }
            .onFocusChanged { tila ->
                if (oliFokus && !tila.isFocused) editori.asetaSanat(i, teksti)
                // Updated after the check so the save fires once per focus loss.
                oliFokus = tila.isFocused
            },
        textStyle = TextStyle(
            color = Color.Black,
            fontSize = (13.0 * mittakaava).sp,
            fontFamily = nuottifontti(),
        ),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            imeAction = ImeAction.Next,
        ),
        keyboardActions = KeyboardActions(
            onDone = { seuraava() },
            onNext = { seuraava() },
        ),
        singleLine = false,
        maxLines = rivejä,
        decorationBox = { kenttä ->
            Box {
                // The placeholder sits under the field and shows only while the text is empty.
                if (teksti.isEmpty()) {
                    BasicText("…", style = TextStyle(color = Color.Gray, fontSize = (13.0 * mittakaava).sp))
                }
                kenttä()
            }
        },
    )

    // Runs again for each new bar index, so moving to the next bar puts the cursor there.
    LaunchedEffect(i) {
        fokus.requestFocus()
    }
}
