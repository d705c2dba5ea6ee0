/*
 * Builds and shows the repeat menu for one bar of a piece. kertauskohdat reads the bar's markings
 * and its repeat section and turns them into an ordered list of Kertauskohta entries. Each entry
 * may carry a function that returns a changed Kappale. Kertausvalikko renders that list: entries
 * without a function become plain labels, and the others become clickable items that pass their
 * function to editori.muuta and then close the menu. valittuTahti works out which bar the editor's
 * current state points at, and vaihdaRivinKertaus and rivinKertausPoistuu both build on it.
 */
package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.kertausjaksot
import com.jalvatro.figurenoter.ydin.kertaaRivi
import com.jalvatro.figurenoter.ydin.kertaa
import com.jalvatro.figurenoter.ydin.kertausjakso
import com.jalvatro.figurenoter.ydin.asetaKerrat
import com.jalvatro.figurenoter.ydin.asetaMaali
import com.jalvatro.figurenoter.ydin.poistaKertaus
import com.jalvatro.figurenoter.ydin.puraKaikkiKertaukset
import com.jalvatro.figurenoter.ydin.puraKertaus
import com.jalvatro.figurenoter.ydin.vaihdaKertauksenAlku
import com.jalvatro.figurenoter.ydin.vaihdaKertauksenLoppu
import com.jalvatro.figurenoter.ydin.vaihdaRivinKertaus

import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.ending
import lanrotix.sovellus.generated.resources.ending_number
import lanrotix.sovellus.generated.resources.no_ending
import lanrotix.sovellus.generated.resources.played
import lanrotix.sovellus.generated.resources.remove_repeat
import lanrotix.sovellus.generated.resources.repeat_ends_here
import lanrotix.sovellus.generated.resources.repeat_starts_here
import lanrotix.sovellus.generated.resources.repeat_this_bar
import lanrotix.sovellus.generated.resources.repeat_this_line
import lanrotix.sovellus.generated.resources.repeat_times
import lanrotix.sovellus.generated.resources.write_out_all_repeats
import lanrotix.sovellus.generated.resources.write_out_repeat

import org.jetbrains.compose.resources.stringResource

/** Kertausvalikon kohdat annetulle tahdille. */
fun kertauskohdat(kappale: Kappale, tahti: Int, rivijako: List<List<Int>>): List<Kertauskohta> {
    // A bar index outside the piece gives an empty list, so the menu then shows no items at all.
    val merkit = kappale.tahdit.getOrNull(tahti) ?: return emptyList()
    // A null section means the bar belongs to no repeat section, and that choice decides which of
    // the two item groups below is offered.
    val jakso = kappale.kertausjakso(tahti)
    return buildList {
        if (jakso == null) {
            add(Kertauskohta(Kertausteksti.kertaaRivi, muutos = { k -> k.kertaaRivi(tahti, rivijako) }))
            add(Kertauskohta(Kertausteksti.kertaaTahti, muutos = { k -> k.kertaa(tahti..tahti) }))
        }
        // The divider above this item is drawn only when the repeat line and repeat bar items come
        // before it; otherwise this is the first item. Comparing with true also treats a null
        // kertausAlkaa as not selected.
        add(Kertauskohta(Kertausteksti.alkaaTästä, valittu = merkit.kertausAlkaa == true, erotin = jakso == null, muutos = { k -> k.vaihdaKertauksenAlku(tahti) }))
        add(Kertauskohta(Kertausteksti.päättyyTähän, valittu = merkit.kertausLoppuu != null, muutos = { k -> k.vaihdaKertauksenLoppu(tahti) }))
        // Soitetaan 2–4 kertaa ja maalit tulevat vasta kun kertauksen rajat on kyseiseen tahtiin jo asetettu.
        if (jakso != null) {
            add(Kertauskohta(Kertausteksti.soitetaan, erotin = true))
            // Each loop pass has its own k, so each item's lambda sets its own count: the item
            // labelled 3 calls asetaKerrat(3, tahti).
            for (k in 2..4) {
                add(Kertauskohta(Kertausteksti.kerrat, luku = k, valittu = jakso.kerrat == k, muutos = { kappale -> kappale.asetaKerrat(k, tahti) }))
            }
            add(Kertauskohta(Kertausteksti.maali))
            add(Kertauskohta(Kertausteksti.eiMaalia, valittu = merkit.maali == null, muutos = { k -> k.asetaMaali(null, tahti) }))
            // Maalien lukumäärä seuraa tämän jakson kertalukua, vähintään kaksi.
            for (nro in 1..maxOf(2, jakso.kerrat)) {
                add(Kertauskohta(Kertausteksti.maaliNumero, luku = nro, valittu = merkit.maali == nro, muutos = { kappale -> kappale.asetaMaali(nro, tahti) }))
            }
            // puraKertaus returns a pair, and only its first part, the changed piece, is kept as
            // the result.
            add(Kertauskohta(Kertausteksti.pura, erotin = true, muutos = { k -> k.puraKertaus(tahti).first }))
            // Vain kun kertausjaksoja on useampia.
            if (kappale.kertausjaksot.size > 1) {
                add(Kertauskohta(Kertausteksti.puraKaikki, muutos = { k -> k.puraKaikkiKertaukset() }))
            }
            add(Kertauskohta(Kertausteksti.poista, muutos = { k -> k.poistaKertaus(tahti) }))
        } else if (merkit.kertausAlkaa == true || merkit.maali != null) {
            // Irrallinen alku- tai maalimerkintä ilman jaksoa voidaan poistaa.
            add(Kertauskohta(Kertausteksti.poista, muutos = { k -> k.poistaKertaus(tahti) }))
        }
    }
}

/** Valikko, josta kertausmerkinnät asetetaan tahdille. */
@Composable
fun Kertausvalikko(editori: Editori, tahti: Int, rivijako: List<List<Int>>, sulje: () -> Unit) {
    // The items are rebuilt from the editor's current piece on every recomposition, so the ticks
    // follow the latest edit.
    val kohdat = kertauskohdat(editori.kappale, tahti, rivijako)
    for (kohta in kohdat) {
        if (kohta.erotin) HorizontalDivider()
        val teksti = when (kohta.teksti) {
            Kertausteksti.kertaaRivi -> stringResource(Res.string.repeat_this_line)
            Kertausteksti.kertaaTahti -> stringResource(Res.string.repeat_this_bar)
            Kertausteksti.alkaaTästä -> stringResource(Res.string.repeat_starts_here)
            Kertausteksti.päättyyTähän -> stringResource(Res.string.repeat_ends_here)
            Kertausteksti.soitetaan -> stringResource(Res.string.played)
            // The fallback numbers only apply when luku is null; the count and ending items built
            // above always set luku.
            Kertausteksti.kerrat -> stringResource(Res.string.repeat_times, kohta.luku ?: 2)
            Kertausteksti.maali -> stringResource(Res.string.ending)
            Kertausteksti.eiMaalia -> stringResource(Res.string.no_ending)
            Kertausteksti.maaliNumero -> stringResource(Res.string.ending_number, kohta.luku ?: 1)
            Kertausteksti.pura -> stringResource(Res.string.write_out_repeat)
            Kertausteksti.puraKaikki -> stringResource(Res.string.write_out_all_repeats)
            Kertausteksti.poista -> stringResource(Res.string.remove_repeat)
        }
        // Entries without a change function, the played and ending headings, are drawn as muted
        // labels that cannot be clicked.
        if (kohta.muutos == null) {
            Text(teksti, Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        } else {
            DropdownMenuItem(
                text = { Text((if (kohta.valittu == true) "✓ " else "") + teksti) },
                onClick = {
                    editori.muuta(kohta.muutos)
                    sulje()
                },
                // Testitunniste kohdan nimestä ja luvusta.
                modifier = Modifier.testTag("kertaus.${kohta.teksti.name}${kohta.luku ?: ""}"),
            )
        }
    }
}

/** Tahti, joka liittyy editorin tämänhetkiseen valintaan (valinta, valittu kohde, kohdistin tai
 *  muokattavat sanat), null kun mikään ei ole valittu tai tahtia ei ole kappaleessa. */
val Editori.valittuTahti: Int?
    get() {
        val t = tila
        val valinta = t.valinta
        // The sources are checked in a fixed order: the selection first, then the selected item,
        // then the cursor, and last the words being edited.
        val liittynyt = if (valinta != null) {
            valinta.tahti
        } else {
            val valittu = t.valittu
            if (valittu != null) valittu.tahti else t.kohdistin?.tahti ?: t.sanatMuokattavana
        }
        // A bar number that is no longer in the piece, for example after bars were removed, is
        // turned into null.
        return liittynyt?.takeIf { it in kappale.tahdit.indices }
    }

/** Vaihtaa valitun tahdin rivin kertausta. True jos tahti oli valittuna. */
fun Editori.vaihdaRivinKertaus(): Boolean {
    // With no bar resolved, this returns false and makes no change to the piece.
    val tahti = valittuTahti ?: return false
    // The current row layout is passed on so that the line repeat covers the bars of the row as it
    // is shown.
    val jako = tila.rivijako
    muuta { it.vaihdaRivinKertaus(tahti, jako) }
    return true
}

/** True, jos valittu tahti kuuluu kertausjaksoon tai aloittaa kertauksen. */
val Editori.rivinKertausPoistuu: Boolean
    get() {
        val tahti = valittuTahti ?: return false
        // The index here cannot be out of range, because valittuTahti has already checked it
        // against the piece's bars.
        return kappale.kertausjakso(tahti) != null || kappale.tahdit[tahti].kertausAlkaa == true
    }
