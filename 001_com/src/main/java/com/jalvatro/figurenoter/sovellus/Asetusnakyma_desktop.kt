package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import org.jetbrains.compose.resources.stringResource
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.updates_section

@Composable
fun AlustanAsetusosiot() {
    // Store builds show neither the license section nor the update section.
    if(Jakelu.store) {
        return
    }

    // Call order sets display order, so the license section comes before updates.
    Lisenssiosio()

    Päivitysosio()
}

@Composable
private fun Päivitysosio() = Asetusryhmä(stringResource(Res.string.updates_section),
    modifier = Modifier.testTag("asetukset.paivitykset")) {
}
