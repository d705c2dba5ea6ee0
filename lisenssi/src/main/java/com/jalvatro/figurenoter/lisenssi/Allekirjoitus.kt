/*
 * Checks an Ed25519-signed license by decoding both base64url inputs, verifying the signature over
 * the raw payload bytes, and only then parsing the payload as JSON and validating its fields.
 * Every failure along the way returns null rather than throwing, so callers get either a complete
 * AllekirjoitettuLisenssi or nothing.
 */
package com.jalvatro.figurenoter.lisenssi

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** Tarkistaa allekirjoitetun lisenssin. */
object Allekirjoitus {
    fun tarkista(
        sisältö: String,
        allekirjoitus: String,
        julkinenAvain: ByteArray,
        tarkistin: Ed25519Tarkistin = JavaEd25519,
    ): AllekirjoitettuLisenssi? {
        val tavut = base64url(sisältö) ?: return null
        val merkki = base64url(allekirjoitus) ?: return null
        // Ed25519 public keys are 32 raw bytes, so any other length is rejected before the
        // verifier sees it.
        if (julkinenAvain.size != 32) return null
        // The signature is checked on the decoded bytes before any parsing, so content that fails
        // the check is never interpreted.
        if (!tarkistin.kelpaa(julkinenAvain, tavut, merkki)) return null

        val lisenssi = runCatching {
            Json.parseToJsonElement(tavut.decodeToString()).jsonObject
        }.getOrNull() ?: return null

        val laite = tarkistaTeksti(lisenssi, "machineId") ?: return null
        val tila = tarkistaTeksti(lisenssi, "status") ?: return null
        val voimassaAsti = tarkistaTeksti(lisenssi, "expiresAt")?.let(Aikaleima::päivä) ?: return null
        val lisenssiavain = tarkistaTeksti(lisenssi, "licenseKey")
        val sähköposti = tarkistaTeksti(lisenssi, "memberEmail")
        // Täsmälleen toinen: lisenssiavain tai sähköposti.
        if ((lisenssiavain == null) == (sähköposti == null)) return null

        // A missing or JSON-null expirationDate means no expiry; any other value must be a
        // parseable timestamp string, or the whole license is rejected.
        val vanhenee = when (lisenssi["expirationDate"]) {
            null, is JsonNull -> null
            else -> tarkistaTeksti(lisenssi, "expirationDate")?.let(Aikaleima::päivä) ?: return null
        }

        return AllekirjoitettuLisenssi(
            avain = lisenssiavain,
            sähköposti = sähköposti,
            laite = laite,
            tila = tila,
            ominaisuudet = Ominaisuusliput.lue(lisenssi["features"] as? JsonObject),
            vanhenee = vanhenee,
            voimassaAsti = voimassaAsti,
        )
    }

    internal fun base64url(teksti: String): ByteArray? = runCatching {
        val merkityt = teksti.replace('-', '+').replace('_', '/')
        // Restores stripped padding; for example, length 22 gives (4 - 2) % 4 = 2 '=' characters,
        // while length 24 gives none.
        val tasaus = "=".repeat((4 - merkityt.length % 4) % 4)
        Base64.getDecoder().decode(merkityt + tasaus)
    }.getOrNull()

    /**
     * Only JSON string primitives yield content; numbers, booleans, JSON null, objects and missing
     * keys all give null.
     */
    private fun tarkistaTeksti(json: JsonObject, avain: String) =
        (json[avain] as? JsonPrimitive)?.takeIf { it.isString }?.content
}
