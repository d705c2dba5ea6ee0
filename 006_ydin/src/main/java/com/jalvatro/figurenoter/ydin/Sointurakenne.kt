package com.jalvatro.figurenoter.ydin

/**
 * Soinnun intervallit pohjasävelestä: `kolmisointu` ja sen päälle tulevat `lisät`.
 */
data class Sointurakenne(val kolmisointu: List<Vue4li>, val lisät: List<Vue4li>) {
    /**
     * liitteelle tries the exact key before lowercasing, so case-distinct keys stay apart. "M7"
     * finds its major-seventh entry, while "Maj" falls back to "maj".
     */
    companion object {
        /**
         * These triads are intervals above the root and are shared by several suffixes in
         * liitteet.
         */
        private val duuri = listOf(Vue4li.suuriTerssi, Vue4li.kvintti)
        private val molli = listOf(Vue4li.pieniTerssi, Vue4li.kvintti)
        /**
         * Minor third plus diminished fifth. "dim", "°", "m7b5" and "ø" all build on it and differ
         * only in the added seventh.
         */
        private val vähennetty = listOf(Vue4li.pieniTerssi, Vue4li.vähennettyKvintti)

        /**
         * Kansainvälinen sointuliite -> soinnun rakenne.
         */
        private val liitteet: Map<String, Sointurakenne> = mapOf(
            "" to Sointurakenne(duuri, emptyList()),
            "maj" to Sointurakenne(duuri, emptyList()),
            "m" to Sointurakenne(molli, emptyList()),
            "mi" to Sointurakenne(molli, emptyList()),
            "min" to Sointurakenne(molli, emptyList()),
            "7" to Sointurakenne(duuri, listOf(Vue4li.pieniSeptimi)),
            "m7" to Sointurakenne(molli, listOf(Vue4li.pieniSeptimi)),
            "mi7" to Sointurakenne(molli, listOf(Vue4li.pieniSeptimi)),
            "min7" to Sointurakenne(molli, listOf(Vue4li.pieniSeptimi)),
            "maj7" to Sointurakenne(duuri, listOf(Vue4li.suuriSeptimi)),
            "M7" to Sointurakenne(duuri, listOf(Vue4li.suuriSeptimi)),
            "6" to Sointurakenne(duuri, listOf(Vue4li.seksti)),
            "m6" to Sointurakenne(molli, listOf(Vue4li.seksti)),
            "9" to Sointurakenne(duuri, listOf(Vue4li.pieniSeptimi, Vue4li.noona)),
            "add9" to Sointurakenne(duuri, listOf(Vue4li.noona)),
            "sus4" to Sointurakenne(listOf(Vue4li.kvartti, Vue4li.kvintti), emptyList()),
            "sus" to Sointurakenne(listOf(Vue4li.kvartti, Vue4li.kvintti), emptyList()),
            "sus2" to Sointurakenne(listOf(Vue4li.sekunti, Vue4li.kvintti), emptyList()),
            "dim" to Sointurakenne(vähennetty, emptyList()),
            "°" to Sointurakenne(vähennetty, emptyList()),
            "dim7" to Sointurakenne(vähennetty, listOf(Vue4li.vähennettySeptimi)),
            "°7" to Sointurakenne(vähennetty, listOf(Vue4li.vähennettySeptimi)),
            "m7b5" to Sointurakenne(vähennetty, listOf(Vue4li.pieniSeptimi)),
            "ø" to Sointurakenne(vähennetty, listOf(Vue4li.pieniSeptimi)),
            "aug" to Sointurakenne(listOf(Vue4li.suuriTerssi, Vue4li.ylinouseva), emptyList()),
            "+" to Sointurakenne(listOf(Vue4li.suuriTerssi, Vue4li.ylinouseva), emptyList()),
            "5" to Sointurakenne(listOf(Vue4li.kvintti), emptyList()),
        )

        /**
         * Palauttaa liitteen rakenteen, null, jos se on tuntematon. Kokeilee ensin liitettä sellaisenaan,
         * sitten pienillä kirjaimilla.
         */
        fun liitteelle(liite: String): Sointurakenne? =
            liitteet[liite] ?: liitteet[liite.lowercase()]
    }
}
