package com.jalvatro.figurenoter.sovellus.piirto

/**
 * Nuottien piirtotyyli: "vapaa" tai "laatikot" (oletus).
 */
enum class Nuottityyli {
    vapaa,
    laatikot;

    companion object {
        /** Asetusavain valinnalle. */
        const val avain = "nuotit.tyyli"

        /**
         * Used when no choice is given; it matches the class comment.
         */
        val oletus = laatikot
    }
}
