package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jalvatro.figurenoter.sovellus.Asetukset
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kappalelaji
import com.jalvatro.figurenoter.ydin.Lisäominaisuus
import com.jalvatro.figurenoter.ydin.Tahtialue
import com.jalvatro.figurenoter.ydin.asetaSanat
import com.jalvatro.figurenoter.ydin.lisääTahti
import com.jalvatro.figurenoter.ydin.näkyvissä
import com.jalvatro.figurenoter.ydin.sointu
import com.jalvatro.figurenoter.ydin.tavutetaankoSanat
import kotlin.collections.firstOrNull

/**
 * Reads teksti.value when the lambda runs, not when it is built. Hyphenation applies only if the
 * setting is on and tavutetaankoSanat agrees for this text.
 */
private fun sanakenttaKirjaaLambda(
    i: Int,
    teksti: MutableState<String>,
): (Kappale) -> Kappale =
    {
        asetaSanat(
            it,
            teksti.value,
            i,
            Asetukset.tavutus && tavutetaankoSanat(it, teksti.value),
        )
    }

/**
 * Keeps only the changed piece and drops the index of the added bar.
 */
private fun sanakenttaSeuraavaLambda(): (Kappale) -> Kappale =
    {
        lisääTahti(it).first
    }

// Content of the dropdown menu for bar i.
@Composable
private fun ColumnScope.tahtivalikkoRivi(
    tila: Muokkaustila,
    editori: Editori,
    i: Int,
    sulje: () -> Unit,
    kappale: Kappale,
    rivijako: List<List<Int>>,
    kertausAuki: MutableState<Boolean>,
) {
    // Null unless the selected item lies in this bar.
    val valittu = tila.valittu?.takeIf { it.tahti == i }
    if (valittu != null) {
        DropdownMenuItem(text = {}, onClick = {
            tahtivalikkoKohta1a(editori, sulje, i, valittu)
        })
        DropdownMenuItem(text = {}, onClick = {
            tahtivalikkoKohta1b(editori, sulje, i, valittu)
        })
        HorizontalDivider()
    }

    DropdownMenuItem(text = {}, onClick = {
        editori.tila = tila.copy(tahti = i)
        sulje()
    },
    )

    // Only offered when the selected position of this bar holds a chord.
    val paikkavalinta = tila.valinta?.takeIf {
        it.tahti == i
            && sointu(kappale, i, it.isku) != null
    }
    if (paikkavalinta != null) {
        DropdownMenuItem(text = {}, onClick = {
            tahtivalikkoKohta4a(editori, sulje, i, paikkavalinta)
        })
    }

    HorizontalDivider()
    DropdownMenuItem(text = { tahtivalikkoKohta5(tila) }, onClick = {
        Tahtikomennot(editori).laajennaTahtiin(i)
        sulje()
    }, modifier = Modifier.testTag("tahti.valitse"))
    // Commands act on the selected bar range if it holds this bar, otherwise on this bar alone.
    val tahtialue = tila.tahtialue
    // A missing range counts as not containing the bar.
    val alueella = tahtialue?.alue?.contains(i) == true
    Tahtikomentovalikko(if (alueella) Tahtikomennot(editori) else Tahtikomennot(editori, Tahtialue(i, i)), sulje)

    HorizontalDivider()
    DropdownMenuItem(text = {}, onClick = {
        var uusi = i + 1
        editori.muuta {
            // lisääTahti returns the changed piece and the added bar's index. uusi starts at i + 1
            // and takes that index so the selection can move to it.
            val (muutettu, lisätty) = lisääTahti(it, i + 1)
            uusi = lisätty
            muutettu
        }
        // On a chord sheet the selection follows to the new bar.
        if (kappale.laji == Kappalelaji.sointulehti) {
            editori.tila = editori.tila.copy(tahti = uusi)
        }
        sulje()
    },
    )
    DropdownMenuItem(text = {}, onClick = {
        tahtivalikkoKohta8a(editori, sulje, i)
    }, enabled = kappale.tahdit.size > 1)

    // Read once and used by both visibility checks below.
    val taso = Asetukset.ominaisuustaso
    if (näkyvissä(
            Lisäominaisuus.kertaukset,
            taso,
            kappale,
        )
    ) {
        HorizontalDivider()
        // The repeat submenu is anchored to its own menu item.
        Box {
            DropdownMenuItem(
                text = {},
                onClick = { kertausAuki.value = true },
                modifier = Modifier.testTag("tahti.kertaus"),
            )
            DropdownMenu(
                expanded = kertausAuki.value,
                onDismissRequest = { kertausAuki.value = false },
            ) {
                kertauksenValikko(editori, i, rivijako, kertausAuki, sulje, this)
            }
        }
    }

    HorizontalDivider()
    // Disabled for the last bar. With 4 bars, it is enabled for bars 0 to 2.
    DropdownMenuItem(text = { tahtivalikkoKohta10(kappale, i) }, onClick = {
        tahtivalikkoKohta11a(editori, sulje, i)
    }, enabled = i < kappale.tahdit.size - 1)

    if (näkyvissä(
            Lisäominaisuus.rivijako,
            taso,
            kappale,
        )
    ) {
        // With rivijako [[0,1,2],[3,4]], this item is enabled only for bars 3 and 4. An empty
        // rivijako disables it.
        val ensimmäisenAsema = rivijako.firstOrNull()
        DropdownMenuItem(text = {}, onClick = {
            tahtivalikkoKohta12a(editori, sulje, i, rivijako)
        }, enabled = ensimmäisenAsema != null && i !in ensimmäisenAsema)
        // Disabled for bar 0.
        DropdownMenuItem(text = {}, onClick = {
            tahtivalikkoKohta13a(editori, sulje, i, rivijako)
        }, enabled = i > 0)
    }
}
