package com.jalvatro.figurenoter.soitin

/**
 * Korkearesoluutioinen isäntäaika sekunteina. Lähtöhetki on mielivaltainen,
 * joten vain erotuksilla on merkitystä.
 */
fun isäntäaikaSekunteina(): Double = System.nanoTime() / 1_000_000_000.0
