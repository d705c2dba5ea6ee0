package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jalvatro.figurenoter.sovellus.editori.Editori
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Syötevirhe
import com.jalvatro.figurenoter.ydin.tahdinNimi

@Composable
private fun tuontivirheNappi(tuontivirhe: MutableState<Syötevirhe?>) {
    // Setting the error to null dismisses it.
    TextButton(onClick = { tuontivirhe.value = null }) { Text(stringResource(R.string.ok)) }
}

@Composable
private fun virheTeksti(virhe: Syötevirhe) {
    Text(käännä(virhe.viesti))
}

@Composable
private fun virheOhje(virhe: Syötevirhe) {
    // With no hint, nothing is shown.
    val ohje = virhe.ohje ?: return
    Text(käännä(ohje))
}

@Composable
private fun huomautuksetNappi(huomautuksetAuki: MutableState<Boolean>) {
    TextButton(onClick = { huomautuksetAuki.value = false }) { Text(stringResource(R.string.ok)) }
}

@Composable
private fun poistaEpavarmuudetNappi(editori: Editori, huomautuksetAuki: MutableState<Boolean>) {
    // Clearing the uncertainties also closes the notes view, which would otherwise list nothing.
    TextButton(onClick = {
        editori.muuta { it.copy(epävarmuudet = emptyList()) }
        huomautuksetAuki.value = false
    }) { Text(stringResource(R.string.poista_asettamatta_menevat), textAlign = TextAlign.Center) }
}

@Composable
private fun epävarmuudetSarake(kappale: Kappale) {
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for (e in kappale.epävarmuudet) {
            // An uncertainty with no bar name shows its message without a prefix.
            val etuliite = kappale.tahdinNimi(e)?.let { "${käännä(it)}: " } ?: ""
            Text(etuliite + käännä(e.viesti))
        }
    }
}

private fun tallennaTuotu(editori: Editori, tuotu: Kappale) {
    // Jos tuodulla kappaleella ei ole nimeä, säilytetään nykyinen nimi.
    editori.muuta { tuotu.copy(nimi = tuotu.nimi.ifEmpty { it.nimi }) }
    // Reads editori.kappale after muuta rather than tuotu, so the start state is built from the
    // kappale whose name may have been kept.
    editori.tila = Editori.aloitustila(editori.kappale)
}

/**
 * Ottaa tuodun kappaleen käyttöön, avaa huomautukset jos siinä on epävarmuuksia,
 * tallentaa kappaleen ja lopuksi siivoaa.
 */
private fun tallennaMuutos(
    editori: Editori,
    huomautuksetAuki: MutableState<Boolean>,
    tuotu: Kappale,
    siivoa: () -> Unit,
) {
    editori.muuta { tuotu }
    editori.tila = Editori.aloitustila(tuotu)
    // Also sets false when the list is empty, so an earlier open notes view closes.
    huomautuksetAuki.value = tuotu.epävarmuudet.isNotEmpty()
    editori.tallenna()
    // Cleanup runs only after the kappale has been taken into use and saved.
    siivoa()
}

/**
 * Ottaa tuodun kappaleen käyttöön ja avaa huomautukset, jos siinä on epävarmuuksia.
 */
private fun asetaTuotu(
    editori: Editori,
    huomautuksetAuki: MutableState<Boolean>,
    tuotu: Kappale,
) {
    editori.muuta { tuotu }
    editori.tila = Editori.aloitustila(tuotu)
    huomautuksetAuki.value = tuotu.epävarmuudet.isNotEmpty()
}
