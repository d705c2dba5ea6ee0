package com.jalvatro.figurenoter.ydin

/**
 * Editorin ominaisuustaso.
 *
 * [perus] näyttää lisäominaisuudet vain, kun kappale jo käyttää niitä.
 * [kaikki] näyttää kaikki lisäominaisuudet.
 */
enum class Ominaisuustaso {
    /**
     * Entry names are the stored setting value and alkutaso matches them by name, so renaming an
     * entry makes a saved level unrecognised.
     */
    perus,
    kaikki;

    companion object {
        const val avain = "ominaisuudet.taso"

        /** Asetusavaimet, joiden tallennus kertoo aiemmasta käytöstä. */
        val aiemmanKäytönAvaimet = listOf(
            "tempo", "aanipalaute", "midi.tila", "midi.jakopiste",
            "tuloste.sisalto", "tuloste.opaste",
        )

        /**
         * Alkutaso: tallennettu taso, jos se tunnistetaan; muuten [kaikki],
         * jos asetuksissa on aiemman käytön avaimia, ja muuten [perus].
         */
        fun alkutaso(tallennettu: String?, tallennetutAvaimet: Set<String>): Ominaisuustaso =
            entries.firstOrNull { it.name == tallennettu }
                ?: if (aiemmanKäytönAvaimet.any { it in tallennetutAvaimet }) Ominaisuustaso.kaikki
                else Ominaisuustaso.perus
    }
}
