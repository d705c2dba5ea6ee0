package com.jalvatro.figurenoter.tuonti

import com.jalvatro.figurenoter.ydin.Soitin
import com.jalvatro.figurenoter.ydin.Tahti

/** Tuonnissa jäsennetty raita. */
data class Tuoturaita(
    val nimi: String?,
    val ohjelma: Int?,
    val tahdit: List<Tahti>,
    val soitin: Soitin? = null,
)
