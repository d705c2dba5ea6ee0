package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.reflect.KProperty

/**
 * Asetus, jonka arvo pidetään muistissa tilana ja kirjoitetaan muutettaessa talteen.
 */
internal class Asetus<T>(
    private val avain: String,
    private val oletus: T,
    private val lue: (String) -> T?,
    private val kirjoita: (String, T) -> Unit
) {

    // Luetaan ensimmäisellä käytöllä; jos luku epäonnistuu, käytetään oletusta.
    private val tila: MutableState<T> by lazy {
        // A read that throws or returns null falls back to the default.
        mutableStateOf(runCatching { lue(avain) }.getOrNull() ?: oletus)
    }

    operator fun getValue(omistaja: Any?, ominaisuus: KProperty<*>): T = tila.value
    operator fun setValue(omistaja: Any?, ominaisuus: KProperty<*>, arvo: T)  {

        // An equal value skips both the state update and the write.
        if (tila.value == arvo) return

        tila.value = arvo
        // Kirjoitusvirhe ei estä arvon vaihtumista.
        runCatching {
            // If the write fails, the state still holds the new value and storage keeps the old
            // one.
            kirjoita(avain, arvo)
        }
    }
}
