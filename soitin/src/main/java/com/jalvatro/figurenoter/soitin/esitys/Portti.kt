package com.jalvatro.figurenoter.soitin.esitys

import com.jalvatro.figurenoter.ydin.Korkeus
import com.jalvatro.figurenoter.ydin.Sointu
import com.jalvatro.figurenoter.ydin.Säestysvaihe

/**
 * Kohta aikajanalla, johon eteneminen pysähtyy odottamaan syötettä.
 */
data class Portti(
    /** Portin hetki aikajanalla. */
    val hetki: Double,
    /** Odotettu sävel, jos sellainen on. */
    val sävel: Korkeus?,
    /** Odotettu sointu, jos sellainen on. */
    val sointu: Sointu?,
    /** Säestysvaihe, johon portti liittyy, jos sellainen on. */
    val vaihe: Säestysvaihe? = null,
)
