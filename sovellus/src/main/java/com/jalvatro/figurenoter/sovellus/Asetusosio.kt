package com.jalvatro.figurenoter.sovellus

/** Asetusnäkymän osiot. */
enum class Asetusosio {
    /**
     * Sole entry, so a non-null kohde always refers to this section.
     */
    lisenssi
}
