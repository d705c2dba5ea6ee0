package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.ydin.Aikajana

/**
 * Toiston tila.
 *
 * @property aikajana toistettava aikajana
 * @property alku kohta aikajanalla, josta toisto alkaa
 * @property kerta monesko toistokerta
 */
internal class Toisto(
    val aikajana: Aikajana,
    val alku: Double,
    val kerta: Int,
)
