/*
 * Mirrors an Esitysohjain's fields into two Compose states; actions run through tee, which applies
 * them to the controller and then rewrites each state only if it changed.
 */
package com.jalvatro.figurenoter.sovellus.esitys

import androidx.compose.runtime.mutableStateOf
import com.jalvatro.figurenoter.soitin.esitys.Esitysohjain

class Esitys(val ohjain: Esitysohjain) {
    val näyttö = mutableStateOf(lue())
    val pallo = mutableStateOf(ohjain.pallo)

    fun tee(toiminto: Esitysohjain.() -> Unit) {
        ohjain.toiminto()
        // A fresh snapshot is compared by equals, so an unchanged one triggers no recomposition.
        lue().also { if (it != näyttö.value) näyttö.value = it }
        if (ohjain.pallo != pallo.value) pallo.value = ohjain.pallo
    }

    private fun lue() = Esitysnäyttö(
        ohjain.tila, ohjain.laskuri, ohjain.tahti, ohjain.soiva,
        ohjain.sointu, ohjain.isku, ohjain.vihje, ohjain.harjoitellaan, ohjain.tempo,
        ohjain.äänet, ohjain.esisyöttö,
        ohjain.säestysvaihe, ohjain.säestysrytmi, ohjain.raita
    )
}
