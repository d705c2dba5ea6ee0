/*
 * Holds the setting keys and defaults for chord placement, and maps placement modes and beat grids
 * to labels in the interface language. voimassa keeps the chosen mode only while the
 * chord-placement feature is visible for the given level and piece. Otherwise it returns on-beat
 * placement whatever was chosen. The two nimi extensions pick one string resource per entry.
 */
package com.jalvatro.figurenoter.sovellus.editori

import com.jalvatro.figurenoter.ydin.Iskuruudukko
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Lisäominaisuus
import com.jalvatro.figurenoter.ydin.Ominaisuustaso
import com.jalvatro.figurenoter.ydin.Sijoittelutapa
import com.jalvatro.figurenoter.ydin.näkyvissä
import androidx.compose.runtime.Composable
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.grid_eighth
import lanrotix.sovellus.generated.resources.grid_half
import lanrotix.sovellus.generated.resources.grid_quarter
import lanrotix.sovellus.generated.resources.grid_whole
import lanrotix.sovellus.generated.resources.placement_free
import lanrotix.sovellus.generated.resources.placement_on_beat
import lanrotix.sovellus.generated.resources.placement_on_syllable
import org.jetbrains.compose.resources.stringResource

/**
 * Sointujen sijoittelun asetusavaimet ja oletusarvot.
 */
object Sointusijoittelu {
    const val tapaAvain = "soinnut.sijoittelu"
    const val ruudukkoAvain = "soinnut.ruudukko"
    /**
     * The default mode is the same on-beat mode that voimassa falls back to.
     */
    val tapaOletus = Sijoittelutapa.iskulle
    val ruudukkoOletus = Iskuruudukko.neljäsosa

    /**
     * Palauttaa annetun tavan, jos sointujen sijoittelu on näkyvissä tällä tasolla ja kappaleella;
     * muuten iskulle.
     */
    fun voimassa(tapa: Sijoittelutapa, taso: Ominaisuustaso,
                 kappale: Kappale): Sijoittelutapa =
        if (näkyvissä(Lisäominaisuus.sointujenSijoittelu, taso, kappale)) tapa
        else Sijoittelutapa.iskulle
}

@Composable
fun Sijoittelutapa.nimi(): String =
    stringResource(
        when (this) {
            // Syllable, beat and free placement each map to their own label resource.
            Sijoittelutapa.tavulle -> Res.string.placement_on_syllable
            Sijoittelutapa.iskulle -> Res.string.placement_on_beat
            Sijoittelutapa.vapaasti -> Res.string.placement_free
        },
    )

@Composable
fun Iskuruudukko.nimi(): String =
    stringResource(
        when (this) {
            // Whole, half, quarter and eighth grids map to their matching labels.
            Iskuruudukko.koko -> Res.string.grid_whole
            Iskuruudukko.puoli -> Res.string.grid_half
            Iskuruudukko.neljäsosa -> Res.string.grid_quarter
            Iskuruudukko.kahdeksasosa -> Res.string.grid_eighth
        },
    )
