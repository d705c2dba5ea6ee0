/*
 * Defines the closed set of editor commands: each is a data class carrying one value or a
 * stateless data object, so a `when` over Editorikomento can cover every case without an else
 * branch.
 */
package com.jalvatro.figurenoter.ydin

/** Editorille annettavat komennot. */
sealed interface Editorikomento {
    data class sävel(val sävelnimi: Sävelnimi) : Editorikomento

    data class kesto(val kesto: Kesto) : Editorikomento

    /**
     * Commands without parameters are data objects, so each has a single shared instance and
     * compares equal only to itself.
     */
    data object vaihdaPiste : Editorikomento

    data object tauko : Editorikomento

    data class oktaavi(val määrä: Int) : Editorikomento

    data class kohdistin(val määrä: Int) : Editorikomento

    data class etumerkki(val etumerkki: Etumerkki) : Editorikomento

    data object katkaiseTahti : Editorikomento

    data object rivinvaihto : Editorikomento

    data object poistaEdellinen : Editorikomento

    data object poistaKohdalta : Editorikomento

    data object vaihdaMoodi : Editorikomento

    data class raita(val suunta: Int) : Editorikomento
}
