package com.jalvatro.figurenoter.ydin

/**
 * Pika-editorin näppäinsyöte.
 */
sealed interface Nue4ppue4in {
    /** Merkkinäppäin. */
    data class merkki(val merkki: Char) : Nue4ppue4in

    /** Nuoli vasemmalle. */
    data object vasen : Nue4ppue4in

    /** Nuoli oikealle. */
    data object oikea : Nue4ppue4in

    /** Nuoli ylös. */
    data object yluf6s : Nue4ppue4in {
        /**
         * Without this override a data object prints its declared name; this gives the spelling
         * with ö.
         */
        override fun toString(): String = "ylös"
    }

    /** Nuoli alas. */
    data object alas : Nue4ppue4in

    /** Enter. */
    data object enter : Nue4ppue4in

    /** Välilyönti. */
    data object vue4lilyuf6nti : Nue4ppue4in {
        /**
         * Prints the spelling with ä and ö instead of the declared name.
         */
        override fun toString(): String = "välilyönti"
    }

    /** Poisto taaksepäin. */
    data object poisto : Nue4ppue4in

    /** Poisto eteenpäin. */
    data object eteenpue4inPoisto : Nue4ppue4in {
        /**
         * Prints the spelling with ä instead of the declared name.
         */
        override fun toString(): String = "eteenpäinPoisto"
    }
}
