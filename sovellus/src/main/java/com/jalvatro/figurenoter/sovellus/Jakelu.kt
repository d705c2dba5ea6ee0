package com.jalvatro.figurenoter.sovellus

object Jakelu {
    /** Jakelukanavan järjestelmäominaisuus ja sen arvo kauppajakelulle. */
    const val STORE = "store"
    const val OMINAISUUS = "figurenoter.jakelu"

    /**
     * Either the system property or the environment variable selects store distribution, and the
     * flag can be reassigned.
     */
    var store: Boolean =
        System.getProperty(OMINAISUUS) == STORE ||
            System.getenv("FIGURENOTER_JAKELU") == STORE

    /** Testijakelu vain kaupan ulkopuolella ja kun ominaisuus on "true". */
    internal fun testijakelu(store: Boolean, ominaisuus: String?): Boolean =
        !store && ominaisuus == "true"

    /** Pakattu versio käyttää tuotanto- tai testipalvelinta, muuten annettua osoitetta tai testipalvelinta. */
    internal fun lisenssipalvelin(pakattu: Boolean, testi: Boolean, ympäristö: String?): String =
        when {
            // Packaged builds ignore the environment value. Only unpackaged runs read it, and a
            // blank value falls back to the test server.
            pakattu && testi -> Lisenssipalvelin.TESTI
            pakattu -> Lisenssipalvelin.TUOTANTO
            else -> ympäristö?.takeIf { it.isNotBlank() } ?: Lisenssipalvelin.TESTI
        }

    const val TESTI_OMINAISUUS = "figurenoter.testijakelu"
    const val SYÖTE =
        "https://updates.example/jakelu/windows/appcast.xml"
    const val TESTISYÖTE =
        "https://updates.example/jakelu/windows-testi/appcast.xml"

    /**
     * Store distribution always wins, so a store build never uses the test feed even with the
     * property set.
     */
    val testi: Boolean
        get() = testijakelu(store, System.getProperty(TESTI_OMINAISUUS))

    /** Päivityssyötteen osoite, testijakelussa testisyöte. */
    internal fun päivityssyöte(testi: Boolean): String =
        if (testi) TESTISYÖTE else SYÖTE

}
