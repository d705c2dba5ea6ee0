@file:JvmName("LeveysKt")

package com.jalvatro.figurenoter.ydin

/*
Merkkiluokat tekstin leveyden arviointiin: kapeat ja leveät merkit, muut ovat tavallisia.
*/
private val kapeat = "ijlt.,;:!'\"|()[]".toSet()
private val leveät = "mwMW".toSet()

// Merkkien leveydet suhteessa tekstin kokoon.
private const val kapeaOsuus = 0.3 // Kapean merkin osuus tekstin koosta
private const val leveäOsuus = 0.85
private const val tavallinenOsuus = 0.55
private const val ilma = 4.0
private const val tavuviiva = 2.0
private const val lihavuus = 1.08

/**
 * Sum of per-character shares of the text size, so "mi" gives 0.85 + 0.3 = 1.15. An empty string
 * gives 0.
 */
internal fun osuus(teksti: String) = teksti.fold(0.0) { summa, merkki ->
    summa + when (merkki) {
        in kapeat -> kapeaOsuus
        in leveät -> leveäOsuus
        else -> tavallinenOsuus
    }
}
