package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.lisääTahti
import com.jalvatro.figurenoter.ydin.poistaTahti
import com.jalvatro.figurenoter.ydin.siirräRiville
import com.jalvatro.figurenoter.ydin.vaihdaRivinvaihto
import kotlin.jvm.internal.Ref
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.line_ends_here
import lanrotix.sovellus.generated.resources.select_bar
import lanrotix.sovellus.generated.resources.select_bars_to_here
import org.jetbrains.compose.resources.stringResource

@Composable
private fun tahtialueOhje(tila: Muokkaustila) {
    // Prompts for a first bar until a range start exists, then for the range end.
    Text(stringResource(if (tila.tahtialue == null) Res.string.select_bar else Res.string.select_bars_to_here))
}


// ---- Tahtivalikko -----------------------------------------------------------------------

private fun lisaaTahtiKappale(i: Int, uusi: Ref.IntRef, kappale: Kappale): Kappale {
    // lisääTahti returns the edited piece together with a second value. That value goes out
    // through the ref, so the caller can read it after the muuta lambda has run.
    val (k, u) = lisääTahti(kappale, i)
    uusi.element = u
    return k
}

private fun poistaTahtiKappale(i: Int, kappale: Kappale): Kappale = poistaTahti(kappale, i)

private fun poistaTahtiJaSulje(editori: Editori, sulje: () -> Unit, i: Int) {
    // Clears the bar-range selection before the bar is removed, so no selection is carried across
    // the deletion.
    editori.tila = editori.tila.copy(tahtialue = null)
    editori.muuta { k -> poistaTahtiKappale(i, k) }
    sulje()
}

/**
 * Hides the repeat submenu first, then closes the outer menu.
 */
private fun kertausSulje(sulje: () -> Unit, kertausAuki: MutableState<Boolean>) { kertausAuki.value = false; sulje() }

@Composable
private fun kertausValikko(
    editori: Editori, i: Int, rivijako: List<Rivi>, kertausAuki: MutableState<Boolean>, sulje: () -> Unit,
    dropdownMenu: ColumnScope,
) {
    // Keyed on both arguments, so the close callback is rebuilt only when the state or the outer
    // close changes.
    val sulkeKertaus = androidx.compose.runtime.remember(kertausAuki, sulje) { { kertausSulje(sulje, kertausAuki) } }
    Kertausvalikko(editori, i, rivijako, sulkeKertaus)
}

@Composable
private fun rivinvaihtoOhje(kappale: Kappale, i: Int) {
    // An index past the last bar, or a null flag, shows no check mark instead of failing.
    val vaihto = kappale.tahdit.getOrNull(i)?.rivinvaihto == true
    val tarkistus = if (vaihto) "✓ " else ""
    Text(tarkistus + stringResource(Res.string.line_ends_here))
}

private fun vaihdaRivinvaihtoKappale(i: Int, kappale: Kappale): Kappale = vaihdaRivinvaihto(kappale, i)

private fun vaihdaRivinvaihtoJaSulje(editori: Editori, sulje: () -> Unit, i: Int) {
    editori.muuta { k -> vaihdaRivinvaihtoKappale(i, k) }
    sulje()
}

/**
 * The -1 moves the bar to the previous row; siirraSeuraavaanKappale passes 1 for the next row.
 */
private fun siirraEdelliselleKappale(i: Int, rivijako: List<Rivi>, kappale: Kappale): Kappale = siirräRiville(kappale, i, -1, rivijako)

private fun siirraEdelliselleJaSulje(editori: Editori, sulje: () -> Unit, i: Int, rivijako: List<Rivi>) {
    editori.muuta { k -> siirraEdelliselleKappale(i, rivijako, k) }
    sulje()
}

private fun siirraSeuraavaanKappale(i: Int, rivijako: List<Rivi>, kappale: Kappale): Kappale = siirräRiville(kappale, i, 1, rivijako)

private fun siirraSeuraavaanJaSulje(editori: Editori, sulje: () -> Unit, i: Int, rivijako: List<Rivi>) {
    editori.muuta { k -> siirraSeuraavaanKappale(i, rivijako, k) }
    sulje()
}
