/*
 * Immutable snapshot of what the playback screen shows: controller state, optional counters and
 * positions, hint and practice flags, tempo, sounds, accompaniment settings and track index.
 */
package com.jalvatro.figurenoter.sovellus.esitys

import com.jalvatro.figurenoter.soitin.esitys.Esitysohjain
import com.jalvatro.figurenoter.soitin.esitys.Toistoäänet
import com.jalvatro.figurenoter.ydin.Aikajana
import com.jalvatro.figurenoter.ydin.Säestysrytmi
import com.jalvatro.figurenoter.ydin.Säestysvaihe

data class Esitysnäyttö(
    val tila: Esitysohjain.Tila,
    val laskuri: Int?,
    val tahti: Int?,
    val soiva: Aikajana.Paikka?,
    val sointu: Int?,
    val isku: Aikajana.Iskukohta?,
    val vihje: Boolean,
    val harjoitellaan: Boolean,
    val tempo: Double,
    val äänet: Toistoäänet,
    val esisyöttö: Boolean,
    val säestysvaihe: Säestysvaihe,
    val säestysrytmi: Säestysrytmi,
    val raita: Int,
) {
    /**
     * True in both the soi state and the esisyöttö state, so either one counts as sounding.
     */
    val soi get() = tila == Esitysohjain.Tila.soi || tila == Esitysohjain.Tila.esisyöttö
}
