/*
 * Describes one printed page: either notation with its song or track, page layout, first/last
 * flags and optional track subtitle, or the keyboard guide. Both kinds carry a page number and
 * total for the footer.
 */
package com.jalvatro.figurenoter.sovellus.piirto

import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Sivuasettelu

// Tulosteen sivu.
sealed interface Tulostesivu {
    val sivunumero: Int
    val sivuja: Int

    data class Nuottisivu(
        val kappale: Kappale,
        val asettelu: Sivuasettelu,
        val ensimmäinen: Boolean,
        val viimeinen: Boolean,
        override val sivunumero: Int,
        override val sivuja: Int,
        /** Raidan nimi otsikon alle; null = koko kappale. */
        val alaotsikko: String? = null,
    ) : Tulostesivu

    /** Koskettimiston opastesivu. */
    data class Koskettimistosivu(
        override val sivunumero: Int,
        override val sivuja: Int,
    ) : Tulostesivu
}
