/*
 * Holds one stored license (its identifier, the latest license response and when that response was
 * checked) and converts it to and from a JSON object. json() writes either an "avain" field or
 * "token" plus "sahkoposti" fields, then nests "vastaus" and "tarkistettu". lue reverses this and
 * returns null as soon as any required field is missing or has the wrong shape.
 */
package com.jalvatro.figurenoter.lisenssi

import java.time.Instant

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Tallennettu lisenssi: tunnus, viimeisin lisenssivastaus sellaisenaan ja sen tarkistushetki.
 */
data class TallennettuLisenssi(
    /** Aktiivinen tunniste — suora avain tai kirjautuneen istunnon tunniste. */
    val tunnus: Tunnus,
    /** Viimeisin lisenssivastaus sellaisenaan. */
    val vastaus: Lisenssivastaus,
    /** Milloin tuo vastaus on tarkistettu. */
    val tarkistettu: Instant,
) {
    /**
     * Wraps a plain key string in Tunnus.Avain.
     */
    constructor(avain: String, vastaus: Lisenssivastaus, tarkistettu: Instant) :
        this(Tunnus.Avain(avain), vastaus, tarkistettu)

    /**
     * These are null unless tunnus is the matching variant. For example, a Kirjautuminen record
     * gives avain == null.
     */
    val avain: String? get() = (tunnus as? Tunnus.Avain)?.avain
    val sähköposti: String? get() = (tunnus as? Tunnus.Kirjautuminen)?.sähköposti

    /** Tallennettava JSON-muoto. */
    fun json(): JsonObject = buildJsonObject {
        // Tunnus is sealed, so this when is exhaustive. A new variant must get a branch here.
        when (val t = tunnus) {
            is Tunnus.Avain -> put("avain", t.avain)
            is Tunnus.Kirjautuminen -> {
                put("token", t.token)
                put("sahkoposti", t.sähköposti)
            }
        }
        put("vastaus", vastaus.json())
        put("tarkistettu", Aikaleima.teksti(tarkistettu))
    }

    companion object {
        /** Lukee JSONin, tai null jos se ei ole tunnetunmuotoinen tallenne. */
        fun lue(json: JsonObject): TallennettuLisenssi? {
            val tunnus = when {
                // "token" is checked first, so a record with both token and avain reads as
                // Kirjautuminen. A token without sahkoposti returns null instead of falling back
                // to avain.
                json.lueTeksti("token") != null ->
                    Tunnus.Kirjautuminen(
                        token = json.lueTeksti("token") ?: return null,
                        sähköposti = json.lueTeksti("sahkoposti") ?: return null,
                    )
                json.lueTeksti("avain") != null -> Tunnus.Avain(json.lueTeksti("avain") ?: return null)
                else -> return null
            }
            // A missing or non-object "vastaus", or one that Lisenssivastaus.lue rejects, makes
            // the whole record null.
            val vastaus = Lisenssivastaus.lue(json["vastaus"] as? JsonObject ?: return null) ?: return null
            val tarkistettu = json.lueTeksti("tarkistettu")?.let { Aikaleima.päivä(it) } ?: return null
            return TallennettuLisenssi(tunnus, vastaus, tarkistettu)
        }

        /**
         * Only JSON string primitives yield content. Numbers, booleans, JsonNull and objects give
         * null.
         */
        private fun JsonObject.lueTeksti(avain: String): String? =
            (this[avain] as? JsonPrimitive)?.takeIf { it.isString }?.content
    }
}
