package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import com.jalvatro.figurenoter.ydin.Sivuasettelu
import com.jalvatro.figurenoter.ydin.Tahtiasettelu

internal fun vetoValue(delegate: MutableState<Veto>): Veto = delegate.value
internal fun setVetoValue(delegate: MutableState<Veto>, veto: Veto) { delegate.value = veto }
private fun valikkoValue(delegate: MutableState<Pair<Int, Offset>>): Pair<Int, Offset> = delegate.value
private fun setValikkoValue(delegate: MutableState<Pair<Int, Offset>>, pair: Pair<Int, Offset>) { delegate.value = pair }
internal fun setVaihtoValue(delegate: MutableState<Boolean>, z: Boolean) { delegate.value = z }
private fun vaihtoValue(delegate: MutableState<Boolean>): Boolean = delegate.value

/** Tahtikohtaisten komentojen valikkorivit. Kopioi, leikkaa ja monista ovat käytössä vain,
 * kun alue on valittu. Jokainen rivi sulkee valikon komennon jälkeen. */
@Composable
fun Tahtikomentovalikko(komennot: Tahtikomennot, sulje: () -> Unit) {
    val alue = komennot.alue
    DropdownMenuItem(
        text = { Text("Kopioi") },
        onClick = { komennot.kopioi(); sulje() },
        modifier = Modifier.testTag("tahdit.kopioi"),
        enabled = alue != null,
    )
    DropdownMenuItem(
        text = { Text("Leikkaa") },
        onClick = { komennot.leikkaa(); sulje() },
        modifier = Modifier.testTag("tahdit.leikkaa"),
        enabled = alue != null,
    )
    // Pasting needs no selected area, so this row stays enabled.
    DropdownMenuItem(
        text = { Text("Liitä") },
        onClick = { komennot.liitä(); sulje() },
        modifier = Modifier.testTag("tahdit.liita"),
    )
    DropdownMenuItem(
        text = { Text("Liitä korvaten") },
        onClick = { komennot.liitä(true); sulje() },
        modifier = Modifier.testTag("tahdit.liitaKorvaten"),
    )
    DropdownMenuItem(
        text = { Text("Monista") },
        onClick = { komennot.monista(); sulje() },
        modifier = Modifier.testTag("tahdit.monista"),
        enabled = alue != null,
    )
}
private fun setTekstiValue(delegate: MutableState<String>, s: String) { delegate.value = s }
private fun tekstiValue(delegate: MutableState<String>): String = delegate.value

/**
 * Tahti, jonka alueelle piste [px] osuu, ja piste tahdin omissa koordinaateissa,
 * tai `null`, jos piste ei osu mihinkään tahtiin.
 */
internal fun tahtiKohdassa(mittakaava: kotlin.Float, dp: kotlin.Float, asettelu: Sivuasettelu, px: Offset): Pair<Tahtiasettelu, Offset>? {
    // Converts pixels to layout units. For example, with mittakaava 2 and dp 3, px.x 120 gives x
    // 20.
    val x = px.x / (mittakaava * dp)
    val y = px.y / (mittakaava * dp)
    // Edges are half-open, so a point on a shared border belongs to the right or lower tahti. If
    // tahdit overlap, the first in list order wins.
    val t = asettelu.tahdit.firstOrNull { x >= it.x && x < it.x + it.leveys && y >= it.y && y < it.y + it.korkeus } ?: return null
    return t to Offset(x - t.x, y - t.y)
}

/**
 * Tahti, jonka alapuolella olevalle sointukaistalle piste [px] osuu, ja piste tahdin omissa
 * koordinaateissa, tai `null`, jos sointukaistaa ei ole tai piste ei osu siihen.
 */
private fun sointukaistanAlla(mittakaava: kotlin.Float, dp: kotlin.Float, asettelu: Sivuasettelu, px: Offset): Pair<Tahtiasettelu, Offset>? {
    // A band height of zero or less means there is no band, so no point can hit it.
    if (Sointukaista.alas(kosketusnäyttö) <= 0.0) return null
    val x = px.x / (mittakaava * dp)
    val y = px.y / (mittakaava * dp)
    // The band runs from the tahti's bottom edge down by Sointukaista.alas. Its lower bound is
    // open, like the tahti test in tahtiKohdassa.
    val t = asettelu.tahdit.firstOrNull { x >= it.x && x < it.x + it.leveys && y >= it.y + it.korkeus && y < it.y + it.korkeus + Sointukaista.alas(kosketusnäyttö) } ?: return null
    // The y offset is measured from the tahti's top, not the band's top, so it is always at least
    // korkeus.
    return t to Offset(x - t.x, y - t.y)
}

private fun oliFokusValue(delegate: MutableState<Boolean>): Boolean = delegate.value
private fun setOliFokusValue(delegate: MutableState<Boolean>, z: Boolean) { delegate.value = z }
