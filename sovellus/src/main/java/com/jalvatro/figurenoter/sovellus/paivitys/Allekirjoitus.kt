package com.jalvatro.figurenoter.sovellus.paivitys

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Ed25519-allekirjoituksen tarkistus: raaka 32-tavuinen julkinen avain kehystetään X.509 SPKI
 * -muotoon kiinteällä etuliitteellä, jotta JDK:n KeyFactory hyväksyy sen.
 */
object Allekirjoitus {

    /** Ed25519-avaimen X.509 SPKI -etuliite (12 tavua); raaka 32-tavuinen avain liitetään perään. */
    private val ETULIITE = byteArrayOf(
        0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00
    )

    /**
     * Onko [data] allekirjoitettu base64-raaka-avaimella [julkinenAvain] (32 tavua) ja
     * base64-Ed25519-allekirjoituksella [allekirjoitus] (64 tavua). Ei heitä poikkeusta väärässä
     * tapauksessa – palauttaa false.
     */
    fun kelpaa(data: ByteArray, allekirjoitus: String, julkinenAvain: String): Boolean =
        runCatching {
            // Surrounding whitespace or newlines are trimmed first because the basic decoder
            // rejects them.
            val avainTavut = Base64.getDecoder().decode(julkinenAvain.trim())
            val allekirjoitusTavut = Base64.getDecoder().decode(allekirjoitus.trim())
            // Sizes are checked before the key is built. Bad base64 throws inside runCatching, so
            // every failure path returns false.
            if (avainTavut.size != 32 || allekirjoitusTavut.size != 64) return false
            val kehystetty: PublicKey = KeyFactory.getInstance("Ed25519")
                .generatePublic(X509EncodedKeySpec(ETULIITE + avainTavut))
            // Only the exact bytes of data are verified, so any changed byte makes verify return
            // false.
            Signature.getInstance("Ed25519").apply {
                initVerify(kehystetty)
                update(data)
            }.verify(allekirjoitusTavut)
        }.getOrDefault(false)
}
