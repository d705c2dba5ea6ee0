/*
 * Sends JSON bodies to the licence server's client API through the injected Lisenssiyhteys. It
 * turns each status code and reply into a Lisenssivastaus, a Kirjautuminen or a thrown
 * Lisenssivirhe. Every call goes through pyydä, which builds the URL, maps IOException to
 * Lisenssivirhe.Verkko and uses an empty object when the reply is not a JSON object. Activation,
 * validation and deactivation then pass through kutsu, while the two email login steps check the
 * status themselves. Error cases are told apart by matching lowercased substrings of the server's
 * error text.
 */
package com.jalvatro.figurenoter.lisenssi

import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Lisenssipalvelimen asiakas. HTTP tulee Lisenssiyhteys-rajapinnasta, joten kytkennän voi testata
 * ilman verkkoa.
 */
class Lisenssiasiakas(
    private val palvelin: String,
    private val tuote: String,
    private val yhteys: Lisenssiyhteys = HttpLisenssiyhteys(),
) {
    /**
     * Activation always identifies by key, which valtuus trims and upper-cases before sending.
     */
    fun aktivoi(avain: String, laite: Laite): Lisenssivastaus =
        kutsu("activate", runko(Tunnus.Avain(avain), laite))

    /** Tarkistaa tunnuksen voimassaolon lisenssipalvelimelta. */
    fun tarkista(tunnus: Tunnus, laite: Laite): Lisenssivastaus {
        return kutsu("validate", runko(tunnus, laite))
    }

    /** Vapauttaa tämän aktivoinnin paikan. */
    fun poistaAktivointi(tunnus: Tunnus, laite: Laite) {
        // Sends only the credential and machine id, with no name, platform or product fields.
        kutsu("deactivate", JsonObject(valtuus(tunnus) + mapOf("machineId" to JsonPrimitive(laite.id))))
    }

    /** Pyytää kertakoodisähköpostin. */
    fun aloitaKirjautuminen(sähköposti: String) {
        val body = buildJsonObject {
            put("email", normalisoiSähköposti(sähköposti))
            put("productSlug", tuote)
        }
        val (tila, json) = pyydä("login/start", body)
        // Any 2xx reply counts as success, and its body is not read.
        if (tila in 200..299) return
        when (tila) {
            429 -> throw Lisenssivirhe.LiikaaYrityksiä
            else -> throw Lisenssivirhe.Palvelin(teksti(json, "error") ?: "HTTP $tila")
        }
    }

    /** Vahvistaa sähköpostikoodin ja palauttaa käyttöoikeudet + aktivointitunnisteen. */
    fun vahvista(sähköposti: String, koodi: String, laite: Laite): Kirjautuminen {
        val osoite = normalisoiSähköposti(sähköposti)
        val body = buildJsonObject {
            put("email", osoite)
            // Non-digits are dropped, so "123 456" or "123-456" is sent as "123456".
            put("code", koodi.filter(Char::isDigit))
            put("productSlug", tuote)
            put("machineId", laite.id)
            put("machineName", laite.nimi)
            put("platform", laite.alusta)
        }
        val (tila, json) = pyydä("login/verify", body)
        // Lowercased once so the matches below ignore case; it is empty when there is no string
        // error field.
        val viesti = teksti(json, "error").orEmpty().lowercase()
        if (tila in 200..299) {
            // A 2xx reply without a string activationToken is rejected, because Kirjautuminen
            // needs one.
            val tunniste = teksti(json, "activationToken")
                ?: throw Lisenssivirhe.Palvelin("Odottamaton vastaus lisenssipalvelimelta.")
            // Falls back to the normalised address when the server sends no memberEmail.
            return Kirjautuminen(Lisenssivastaus.lue(json), tunniste, teksti(json, "memberEmail") ?: osoite)
        }
        when {
            tila == 429 -> throw Lisenssivirhe.LiikaaYrityksiä
            tila == 400 && "invalid or expired code" in viesti -> throw Lisenssivirhe.VirheellinenKoodi
            tila == 403 && "device limit" in viesti -> {
                // A missing or non-integer limit becomes 0.
                val raja = (json["maxMachinesPerMember"] as? JsonPrimitive)?.intOrNull ?: 0
                throw Lisenssivirhe.HenkilönLaiteraja(raja)
            }
            tila == 403 && "no active licence" in viesti -> throw Lisenssivirhe.EiLisenssiäSähköpostille
            else -> throw Lisenssivirhe.Palvelin(if (viesti.isEmpty()) "HTTP $tila" else teksti(json, "error").orEmpty())
        }
    }

    /**
     * Builds the body for activate and validate: the credential fields plus the device and product
     * fields.
     */
    private fun runko(tunnus: Tunnus, laite: Laite): JsonObject {
        return JsonObject(valtuus(tunnus) + mapOf(
            "machineId" to JsonPrimitive(laite.id),
            "machineName" to JsonPrimitive(laite.nimi),
            "platform" to JsonPrimitive(laite.alusta),
            "productSlug" to JsonPrimitive(tuote),
        ))
    }

    private fun valtuus(tunnus: Tunnus): Map<String, JsonPrimitive> {
        return when (tunnus) {
            is Tunnus.Avain -> mapOf("licenseKey" to JsonPrimitive(normalisoi(tunnus.avain)))
            is Tunnus.Kirjautuminen -> mapOf("activationToken" to JsonPrimitive(tunnus.token))
        }
    }

    private fun pyydä(kohta: String, runko: JsonObject): Pair<Int, JsonObject> {
        val vastaus = try {
            // trimEnd stops a double slash, so palvelin "srv/" and "srv" both give
            // "srv/api/v1/client/validate".
            yhteys.lähetä("${palvelin.trimEnd('/')}/api/v1/client/$kohta", runko.toString())
        } catch (e: IOException) {
            throw Lisenssivirhe.Verkko(e.message ?: e::class.java.simpleName)
        }
        // Empty, non-JSON or array replies become an empty object, so callers fall back to "HTTP
        // <status>" messages.
        val json = runCatching { Json.parseToJsonElement(vastaus.second).jsonObject }
            .getOrElse { JsonObject(emptyMap()) }
        return vastaus.first to json
    }

    private fun kutsu(kohta: String, runko: JsonObject): Lisenssivastaus {
        val (tila, json) = pyydä(kohta, runko)
        val viesti = teksti(json, "error").orEmpty()
        if (tila in 200..299) {
            // A 2xx body must carry valid or success before it is read as a licence reply.
            if (json["valid"] == null && json["success"] == null) {
                throw Lisenssivirhe.Palvelin("Odottamaton vastaus lisenssipalvelimelta.")
            }
            return Lisenssivastaus.lue(json)
        }
        if (tila == 429) throw Lisenssivirhe.LiikaaYrityksiä
        // Deactivating an activation the server no longer has counts as done, so calling
        // poistaAktivointi again raises no error.
        if (tila == 404 && kohta == "deactivate" && "activation not found" in viesti.lowercase()) {
            return Lisenssivastaus(true, "deactivated")
        }
        // Only 4xx statuses get specific mapping in virhe; any other status, such as 500 or 302,
        // becomes Palvelin with the server text or "HTTP 500".
        if (tila !in 400..499) {
            throw Lisenssivirhe.Palvelin(if (viesti.isEmpty()) "HTTP $tila" else viesti)
        }
        throw virhe(tila, viesti, json)
    }

    companion object {
        /**
         * " abc-123 " becomes "ABC-123", so keys match however they were typed.
         */
        fun normalisoi(avain: String): String = avain.trim().uppercase()

        fun normalisoiSähköposti(sähköposti: String): String = sähköposti.trim().lowercase()

        internal fun virhe(tila: Int, viesti: String, json: JsonObject): Lisenssivirhe {
            val v = viesti.lowercase()
            if ("maximum number of activations" in v) {
                return Lisenssivirhe.Laiteraja(virheLuku(json, "maxMachines"), virheLuku(json, "currentActivations"))
            }
            // The first match wins, so "product not found" must stay above "not found", and "trial
            // has expired" above "expired".
            return when {
                "not valid for this product" in v -> Lisenssivirhe.VääräTuote
                "invalid license key" in v -> Lisenssivirhe.VirheellinenAvain
                "product not found" in v -> Lisenssivirhe.Palvelin(viesti)
                "not found" in v -> Lisenssivirhe.EiLöydy
                "revoked" in v -> Lisenssivirhe.Peruttu
                "suspended" in v -> Lisenssivirhe.Keskeytetty
                "trial has expired" in v -> Lisenssivirhe.KokeiluPäättynyt
                "expired" in v -> Lisenssivirhe.Vanhentunut
                else -> Lisenssivirhe.Palvelin(if (viesti.isEmpty()) "HTTP $tila" else viesti)
            }
        }

        private fun virheLuku(json: JsonObject, avain: String): Int {
            // A missing or non-integer count becomes 0.
            return (json[avain] as? JsonPrimitive)?.intOrNull ?: 0
        }
    }
}
