package com.jalvatro.figurenoter.ydin

/**
 * Soinnun intervallit pohjasävelestä: `kolmisointu` ja sen päälle tulevat `lisät`.
 */
data class Sointurakenne(val kolmisointu: List<Väli>, val lisät: List<Väli>) {
    /**
     * liitteelle tries the exact key before lowercasing, so case-distinct keys stay apart. "M7"
     * finds its major-seventh entry, while "Maj" falls back to "maj".
     */
    companion object {
        /**
         * These triads are intervals above the root and are shared by several suffixes in
         * liitteet.
         */
        private val duuri = listOf(Väli.suuriTerssi, Väli.kvintti)
        private val molli = listOf(Väli.pieniTerssi, Väli.kvintti)
        /**
         * Minor third plus diminished fifth. "dim", "°", "m7b5" and "ø" all build on it and differ
         * only in the added seventh.
         */
        private val vähennetty = listOf(Väli.pieniTerssi, Väli.vähennettyKvintti)

        /**
         * Kansainvälinen sointuliite -> soinnun rakenne.
         */
        private val liitteet: Map<String, Sointurakenne> = mapOf(
            "" to Sointurakenne(duuri, emptyList()),
            "maj" to Sointurakenne(duuri, emptyList()),
            "m" to Sointurakenne(molli, emptyList()),
            "mi" to Sointurakenne(molli, emptyList()),
            "min" to Sointurakenne(molli, emptyList()),
            "7" to Sointurakenne(duuri, listOf(Väli.pieniSeptimi)),
            "m7" to Sointurakenne(molli, listOf(Väli.pieniSeptimi)),
            "mi7" to Sointurakenne(molli, listOf(Väli.pieniSeptimi)),
            "min7" to Sointurakenne(molli, listOf(Väli.pieniSeptimi)),
            "maj7" to Sointurakenne(duuri, listOf(Väli.suuriSeptimi)),
            "M7" to Sointurakenne(duuri, listOf(Väli.suuriSeptimi)),
            "6" to Sointurakenne(duuri, listOf(Väli.seksti)),
            "m6" to Sointurakenne(molli, listOf(Väli.seksti)),
            "9" to Sointurakenne(duuri, listOf(Väli.pieniSeptimi, Väli.noona)),
            "add9" to Sointurakenne(duuri, listOf(Väli.noona)),
            "sus4" to Sointurakenne(listOf(Väli.kvartti, Väli.kvintti), emptyList()),
            "sus" to Sointurakenne(listOf(Väli.kvartti, Väli.kvintti), emptyList()),
            "sus2" to Sointurakenne(listOf(Väli.sekunti, Väli.kvintti), emptyList()),
            "dim" to Sointurakenne(vähennetty, emptyList()),
            "°" to Sointurakenne(vähennetty, emptyList()),
            "dim7" to Sointurakenne(vähennetty, listOf(Väli.vähennettySeptimi)),
            "°7" to Sointurakenne(vähennetty, listOf(Väli.vähennettySeptimi)),
            "m7b5" to Sointurakenne(vähennetty, listOf(Väli.pieniSeptimi)),
            "ø" to Sointurakenne(vähennetty, listOf(Väli.pieniSeptimi)),
            "aug" to Sointurakenne(listOf(Väli.suuriTerssi, Väli.ylinouseva), emptyList()),
            "+" to Sointurakenne(listOf(Väli.suuriTerssi, Väli.ylinouseva), emptyList()),
            "5" to Sointurakenne(listOf(Väli.kvintti), emptyList()),
        )

        /**
         * Palauttaa liitteen rakenteen, null, jos se on tuntematon. Kokeilee ensin liitettä sellaisenaan,
         * sitten pienillä kirjaimilla.
         */
        fun liitteelle(liite: String): Sointurakenne? =
            liitteet[liite] ?: liitteet[liite.lowercase()]
    }
}
