package com.jalvatro.figurenoter.ydin

import java.util.Locale

/**
 * Sävelten kirjaimet kielen mukaan: suomeksi h on h, englanniksi
 * sama sävel on b.
 */
enum class Sävelkirjaimet {
    suomi,
    englanti,
    ;

    fun kirjain(nimi: Sävelnimi): Char =
        if (this == englanti && nimi == Sävelnimi.h) 'b' else nimi.name[0]

    /** Palauttaa sävelen, tai null jos kirjain ei kuulu tähän kirjaimistoon. */
    fun sävel(kirjain: Char): Sävelnimi? {
        // The root locale keeps case folding independent of device language, so upper- and
        // lowercase letters match alike.
        val pieni = kirjain.toString().lowercase(Locale.ROOT)
        return when (this) {
            suomi -> sävelnimi(pieni)
            // English has no 'h', so it yields null.
            englanti -> when (pieni) {
                "b" -> Sävelnimi.h
                "h" -> null
                else -> sävelnimi(pieni)
            }
        }
    }

    private fun sävelnimi(raaka: String): Sävelnimi? =
        Sävelnimi.entries.firstOrNull { it.name == raaka }
}
