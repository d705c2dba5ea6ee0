/*
 * Converts the server's license response between a JSON object and this data class. lue reads
 * leniently, falling back to defaults when fields are missing or have the wrong JSON type, and
 * json writes the same keys back. Dates go through Aikaleima and feature flags through
 * Ominaisuusliput. The signed payload and signature pass through unchanged as strings.
 */
package com.jalvatro.figurenoter.lisenssi

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Palvelimen lisenssivastaus. Allekirjoitettu sisältö ja allekirjoitus
 * säilytetään sellaisinaan merkkijonoina.
 */
data class Lisenssivastaus(
    val voimassa: Boolean,
    val tila: String,
    val ominaisuudet: Map<String, Boolean> = emptyMap(),
    val vanhenee: Instant? = null,
    val kokeiluPäättyy: Instant? = null,
    val offlineArmonaikaPäivinä: Int = 3,
    val tarkistusväliTunteina: Int = 4,
    val allekirjoitettu: String? = null,
    val allekirjoitus: String? = null,
    val virhe: String? = null,
) {
    /**
     * Null optional fields are left out rather than written as JSON null, while both integers are
     * always written, so reading the output again restores them instead of the defaults.
     */
    fun json(): JsonObject = buildJsonObject {
        put("valid", voimassa)
        put("status", tila)
        put("features", JsonObject(ominaisuudet.mapValues { JsonPrimitive(it.value) }))
        vanhenee?.let { put("expirationDate", Aikaleima.teksti(it)) }
        kokeiluPäättyy?.let { put("trialEndsAt", Aikaleima.teksti(it)) }
        put("offlineGraceDays", offlineArmonaikaPäivinä)
        put("validationIntervalHours", tarkistusväliTunteina)
        allekirjoitettu?.let { put("licensePayload", it) }
        allekirjoitus?.let { put("signature", it) }
        virhe?.let { put("error", it) }
    }

    companion object {
        /**
         * valid takes precedence over success. If neither is an unquoted boolean, the response
         * counts as not valid. A missing status becomes an empty string, and the integers default
         * to 3 days and 4 hours, the same as the constructor.
         */
        fun lue(json: JsonObject): Lisenssivastaus = Lisenssivastaus(
            voimassa = json.totuus("valid") ?: json.totuus("success") ?: false,
            tila = json.teksti("status").orEmpty(),
            ominaisuudet = Ominaisuusliput.lue(json["features"]),
            vanhenee = json.teksti("expirationDate")?.let(Aikaleima::päivä),
            kokeiluPäättyy = json.teksti("trialEndsAt")?.let(Aikaleima::päivä),
            offlineArmonaikaPäivinä = json.luku("offlineGraceDays") ?: 3,
            tarkistusväliTunteina = json.luku("validationIntervalHours") ?: 4,
            allekirjoitettu = json.teksti("licensePayload"),
            allekirjoitus = json.teksti("signature"),
            virhe = json.teksti("error"),
        )

        /**
         * Only a quoted JSON string counts, so "status": 5 or a JSON null yields null.
         */
        private fun JsonObject.teksti(avain: String): String? =
            (this[avain] as? JsonPrimitive)?.takeIf { it.isString }?.content

        /**
         * intOrNull parses the primitive's content, so a quoted "7" also gives 7, while 7.5 gives
         * null and the caller's default.
         */
        private fun JsonObject.luku(avain: String): Int? =
            (this[avain] as? JsonPrimitive)?.intOrNull

        /**
         * Quoted strings are rejected, so "valid": "true" yields null and falls through to
         * success.
         */
        private fun JsonObject.totuus(avain: String): Boolean? =
            (this[avain] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
    }
}
