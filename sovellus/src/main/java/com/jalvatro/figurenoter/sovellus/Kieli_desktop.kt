package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.jalvatro.figurenoter.ydin.Sovelluskieli
import java.util.Locale

/**
 * Ohjelman kielivalinta: luetaan asetuksista ennen ikkunan avaamista ja asetetaan oletuskieleksi,
 * jota merkkijonoresurssit seuraavat. [valinta] on Compose-tila, joten [Kieliymparisto] rakentaa
 * käyttöliittymän uudelleen, kun [vaihda] tallentaa uuden valinnan.
 */
object Sovelluksenkieli : Kielivalitsin {
    /** Järjestelmän kieli ennen ohjelman omaa valintaa. */
    private val järjestelmänKieli: Locale = Locale.getDefault()

    override var valinta by mutableStateOf(Sovelluskieli.järjestelmä)
        private set

    fun käynnistä() {
        valinta = Sovelluskieli.lue(Asetusvarasto::teksti)
        asetaOletuskieli()
    }

    override fun vaihda(kieli: Sovelluskieli) {
        // järjestelmä stores null, which removes the saved choice.
        kieli.tallenna { avain, arvo -> if (arvo == null) Asetusvarasto.poista(avain) else Asetusvarasto.aseta(avain, arvo) }
        valinta = kieli
        asetaOletuskieli()
    }

    private fun asetaOletuskieli() =
        Locale.setDefault(valinta.appleLanguages?.first()?.let(Locale::forLanguageTag) ?: järjestelmänKieli)
}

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
