package com.jalvatro.figurenoter.ydin

/** Säestyksen sävelvalinnan vaihe. */
enum class Sue4estysvaihe {
    /**
     * Sue4estysosa.basso expects pohjasävel; the other parts expect no stage.
     */
    pohjasävel,
    terssi,
    kolmisointu;

    companion object {
        /** Oletusvaihe: kolmisointu. */
        val oletus: Sue4estysvaihe = kolmisointu
    }
}
