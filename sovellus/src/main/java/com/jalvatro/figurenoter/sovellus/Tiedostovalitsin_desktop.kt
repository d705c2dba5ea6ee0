/*
 * Shows a native load dialog and hands the picked file's name and whole byte contents to a
 * callback. The composable remembers the opener lambda, keyed on the title and the callback.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.Composable
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.open
import org.jetbrains.compose.resources.stringResource
import androidx.compose.runtime.remember

@Composable
internal fun rememberTiedostonValitsin(
    valittu: (ValittuTiedosto) -> Unit,
): () -> Unit {
    val otsikko = stringResource(Res.string.open)
    return remember(otsikko, valittu) { { avaa(otsikko, valittu) } }
}

private fun avaa(
    otsikko: String,
    valittu: (ValittuTiedosto) -> Unit,
) {
    val dialogi = FileDialog(null as Frame?, otsikko, FileDialog.LOAD)
    dialogi.isVisible = true
    // The modal dialog blocks until closed. A cancelled dialog leaves file null, so the callback
    // never runs.
    val nimi = dialogi.file ?: return
    val tiedosto = File(dialogi.directory, nimi)
    valittu(ValittuTiedosto(tiedosto.name, tiedosto.readBytes()))
}
