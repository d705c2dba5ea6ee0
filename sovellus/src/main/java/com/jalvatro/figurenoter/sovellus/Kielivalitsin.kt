package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.ydin.Sovelluskieli

// Sovelluksen kielivalinnan luku ja vaihto.
interface Kielivalitsin {
    /**
     * Current language; Kieliymparisto keys its whole content on this value.
     */
    val valinta: Sovelluskieli
    fun vaihda(kieli: Sovelluskieli)
}
