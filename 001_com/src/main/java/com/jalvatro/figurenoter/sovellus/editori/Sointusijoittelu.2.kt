package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.runtime.Composable
import com.jalvatro.figurenoter.ydin.Iskuruudukko
import com.jalvatro.figurenoter.ydin.Sijoittelutapa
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
 * The when covers every Sijoittelutapa constant, so adding a constant fails to compile until it
 * gets a label. stringResource is composable, so this is callable only from composition.
 */
@Composable
fun Sijoittelutapa.nimi(): String =
    stringResource(
        when (this) {
            Sijoittelutapa.tavulle -> Res.string.placement_on_syllable
            Sijoittelutapa.iskulle -> Res.string.placement_on_beat
            Sijoittelutapa.vapaasti -> Res.string.placement_free
        },
    )

/**
 * Exhaustive over Iskuruudukko, so a new grid size also needs a label resource here.
 */
@Composable
fun Iskuruudukko.nimi(): String =
    stringResource(
        when (this) {
            Iskuruudukko.koko -> Res.string.grid_whole
            Iskuruudukko.puoli -> Res.string.grid_half
            Iskuruudukko.neljäsosa -> Res.string.grid_quarter
            Iskuruudukko.kahdeksasosa -> Res.string.grid_eighth
        },
    )
