package com.jalvatro.figurenoter.ydin

/**
 * Pika-editorin näppäinsyöte.
 */
sealed interface Näppäin {
    /** Merkkinäppäin. */
    data class merkki(val merkki: Char) : Näppäin

    /** Nuoli vasemmalle. */
    data object vasen : Näppäin

    /** Nuoli oikealle. */
    data object oikea : Näppäin

    /** Nuoli ylös. */
    data object ylös : Näppäin {
        /**
         * Without this override a data object prints its declared name; this gives the spelling
         * with ö.
         */
        override fun toString(): String = "ylös"
    }

    /** Nuoli alas. */
    data object alas : Näppäin

    /** Enter. */
    data object enter : Näppäin

    /** Välilyönti. */
    data object välilyönti : Näppäin {
        /**
         * Prints the spelling with ä and ö instead of the declared name.
         */
        override fun toString(): String = "välilyönti"
    }

    /** Poisto taaksepäin. */
    data object poisto : Näppäin

    /** Poisto eteenpäin. */
    data object eteenpäinPoisto : Näppäin {
        /**
         * Prints the spelling with ä instead of the declared name.
         */
        override fun toString(): String = "eteenpäinPoisto"
    }
}
