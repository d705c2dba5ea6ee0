package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.jalvatro.figurenoter.sovellus.editori.Editori
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Lisäominaisuus
import com.jalvatro.figurenoter.ydin.Ominaisuustaso
import com.jalvatro.figurenoter.ydin.näkyvissä

// Items of the import menu; each item closes the menu before opening its own view.
@Composable
private fun ColumnScope.tuontivalikonKohdat(
    taso: Ominaisuustaso,
    tuoTiedosto: () -> Unit,
    tuontivalikko: MutableState<Boolean>,
    sointulappuAuki: MutableState<Boolean>,
    nuottikuvaAuki: MutableState<Boolean>,
    aaniAuki: MutableState<Boolean>,
) {
    if (näkyvissä(Lisäominaisuus.tiedostotuonti, taso)) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.toiminto_tee_tiedosto)) },
            onClick = { tuoJaSulje(tuoTiedosto, tuontivalikko) },
        )
    }
    // This item has no level or license check, so it is always listed.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.sointulappu_editori_toiminto_tuo_sointulappu)) },
        onClick = {
            asetaTuontivalikko(tuontivalikko, false)
            asetaSointulappuAuki(sointulappuAuki, true)
        },
        modifier = Modifier.testTag("editori.tuo.sointulappu"),
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.tuo_kuvasta)) },
        onClick = {
            asetaTuontivalikko(tuontivalikko, false)
            Lisenssit.vaadi(Lukittava.sointulappuKuvasta) {
                // This item opens the same chord-sheet view as the plain import item, but only
                // after the image license check passes.
                asetaSointulappuAuki(sointulappuAuki, true)
            }
        },
        modifier = Modifier.testTag("editori.tuo.sointulappuKuvasta"),
    )
    // The note-image item is left out entirely when Omr.käytettävissä is false, rather than shown
    // disabled.
    if (Omr.käytettävissä) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.nuottikuva_painike)) },
            onClick = {
                asetaTuontivalikko(tuontivalikko, false)
                Lisenssit.vaadi(Lukittava.nuotitKuvasta) {
                    asetaNuottikuvaAuki(nuottikuvaAuki, true)
                }
            },
            modifier = Modifier.testTag("editori.nuottikuva"),
        )
    }
    // Import from audio needs both the feature to be visible at level taso and the license check
    // to pass.
    if (näkyvissä(Lisäominaisuus.soinnutÄänestä, taso)) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.tuo_äänestä)) },
            onClick = {
                asetaTuontivalikko(tuontivalikko, false)
                Lisenssit.vaadi(Lukittava.soinnutÄänestä) {
                    asetaAaniAuki(aaniAuki, true)
                }
            },
            modifier = Modifier.testTag("editori.tuo.aani"),
        )
    }
}

// Number of uncertainties shown in the badge.
@Composable
private fun RowScope.epavarmuudetTeksti(kappale: Kappale) {
    // With an empty list the badge still shows "0" rather than disappearing.
    Text(text = kappale.epävarmuudet.size.toString())
}

@Composable
private fun BoxScope.epavarmuudetMerkkiLaatikko(kappale: Kappale) {
    Badge {
        epavarmuudetTeksti(kappale)
    }
}

@Composable
private fun epavarmuudetMerkki(kappale: Kappale) {
    BadgedBox(
        badge = { epavarmuudetMerkkiLaatikko(kappale) },
    ) {
        Icon(
            Icons.Filled.Info,
            contentDescription = stringResource(R.string.kappalenakymä_huomautukset),
        )
    }
}

@Composable
private fun huomautuksetNappi(huomautuksetAuki: MutableState<Boolean>, kappale: Kappale) {
    // The badge count is part of the button icon, so tapping it opens the notes view.
    IconButton(
        onClick = { asetaHuomautuksetAuki(huomautuksetAuki, true) },
    ) {
        epavarmuudetMerkki(kappale)
    }
}

// Undo button, enabled only while the editor history has something to undo.
@Composable
private fun kumoaNappi(editori: Editori) {
    // The enabled flag is read from editori.historia.voiKumota each time this button is composed.
    IconButton(
        onClick = editori::kumoa,
        modifier = Modifier.testTag("kumoa"),
        enabled = editori.historia.voiKumota,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.Undo,
            contentDescription = stringResource(R.string.kappalenakymä_kumoa),
        )
    }
}
