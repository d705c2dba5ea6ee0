package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key

@Composable
fun rememberKielivalitsin(): Kielivalitsin = Sovelluksenkieli

// Kielivalinnan vaihtuessa koko sisältö luodaan uudelleen, jotta muutos
// näkyy koko käyttöliittymässä.
@Composable
fun Kieliymparisto(sisältö: @Composable () -> Unit) {
    // A new selection discards all remembered state inside, rebuilding the content.
    key(Sovelluksenkieli.valinta) {
        sisältö()
    }
}
