/*
 * Provides a remembered Nuottitekstit built from a text measurer with a 256-entry cache, the note
 * font and the note-letter setting.
 */
package com.jalvatro.figurenoter.sovellus.piirto

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.rememberTextMeasurer

import com.jalvatro.figurenoter.sovellus.nuottifontti
import com.jalvatro.figurenoter.sovellus.sävelkirjaimet

// Luodaan uudelleen vain kun mittaaja, fontti tai sävelkirjaimet muuttuvat.
@Composable
fun rememberNuottitekstit(): Nuottitekstit {
    val mittaaja = rememberTextMeasurer(256)
    val fontti = nuottifontti()
    val sävelkirjaimet = sävelkirjaimet()
    return remember(mittaaja, fontti, sävelkirjaimet.ordinal) {
        Nuottitekstit(mittaaja, fontti, sävelkirjaimet)
    }
}
