package com.jalvatro.figurenoter.lisenssi

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Ominaisuusliput JSON-oliosta `{nimi: totuusarvo}`.
 */
object Ominaisuusliput {

    /**
     * Palauttaa oliosta ne avaimet, joiden arvo on totuusarvo (ei merkkijonona annettu);
     * muut arvot ohitetaan. Jos [features] ei ole olio, palautetaan tyhjä kartta.
     */
    fun lue(features: JsonElement?): Map<String, Boolean> {
        // A null, array or primitive value gives an empty map instead of failing.
        val olio = features as? JsonObject ?: return emptyMap()
        return olio.mapNotNull { (ominaisuus, arvo) ->
            val totuusarvo = (arvo as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
            totuusarvo?.let { ominaisuus to it }
        }.toMap()
    }
}
