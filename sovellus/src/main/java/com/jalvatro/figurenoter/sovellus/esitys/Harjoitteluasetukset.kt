/*
 * Practice settings default to off, easy level and no keyboard; only odotettava must always be
 * supplied.
 */
package com.jalvatro.figurenoter.sovellus.esitys

import com.jalvatro.figurenoter.soitin.esitys.Odotettava
import com.jalvatro.figurenoter.soitin.esitys.Vaatimustaso

data class Harjoitteluasetukset(
    val päällä: Boolean = false,
    val odotettava: Odotettava,
    val taso: Vaatimustaso = Vaatimustaso.helppo,
    val koskettimisto: Boolean = false,
)
