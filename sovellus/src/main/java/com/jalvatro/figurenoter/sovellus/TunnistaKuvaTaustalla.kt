package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.MutableState

import com.jalvatro.figurenoter.tuonti.Tekstintunnistus
import com.jalvatro.figurenoter.ydin.Syötevirhe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

// Tunnistaa sointulapun kuvasta ja päivittää näkymän tilat; tunnistus merkitään aina päättyneeksi.
internal suspend fun tunnistaKuvaTaustalla(tiedosto: Kuvatiedosto, teksti: MutableState<String?>, kuvavirhe: MutableState<Syötevirhe?>, tunnistetaan: MutableState<Boolean>) {
    try {
        teksti.value = tunnistaSointulappu(tiedosto)
    } catch (e: Syötevirhe) {
        // Other exceptions propagate; on failure the earlier text is left unchanged.
        kuvavirhe.value = e
    } finally {
        // Runs on any exception, not only Syötevirhe, so the busy flag never stays set.
        tunnistetaan.value = false
    }
}

/**
 * Lukee sointulapun tekstin kuvasta tai PDF:n sivuilta alustan tekstintunnistimella; sivujen tekstit
 * erotetaan tyhjällä rivillä. Ilman tekstintunnistusta alusta kertoo, ettei se ole käytettävissä.
 */
internal suspend fun tunnistaSointulappu(tiedosto: Kuvatiedosto): String = runInterruptible(Dispatchers.IO) {
    val sivut = kuvasivut(tiedosto)
    if (sivut.isEmpty()) throw Syötevirhe("Tiedostoa ei voitu lukea.")
    sivut.joinToString("\n\n") { sivu -> Tekstintunnistus.kokoa(tekstintunnistin.sanat(sivu, false)) }
}
