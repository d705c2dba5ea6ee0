package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.MutableState

import com.jalvatro.figurenoter.ydin.Syötevirhe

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
