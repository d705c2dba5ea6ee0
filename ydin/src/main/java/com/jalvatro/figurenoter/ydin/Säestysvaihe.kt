package com.jalvatro.figurenoter.ydin

/** Säestyksen sävelvalinnan vaihe. */
enum class Säestysvaihe {
    /**
     * Säestysosa.basso expects pohjasävel; the other parts expect no stage.
     */
    pohjasävel,
    terssi,
    kolmisointu;

    companion object {
        /** Oletusvaihe: kolmisointu. */
        val oletus: Säestysvaihe = kolmisointu
    }
}
