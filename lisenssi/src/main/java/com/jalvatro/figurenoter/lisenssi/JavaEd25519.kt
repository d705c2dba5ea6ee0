/*
 * Implements Ed25519Tarkistin with the JDK's built-in Ed25519 support, which takes keys only in
 * encoded form rather than as raw bytes.
 */
package com.jalvatro.figurenoter.lisenssi

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object JavaEd25519 : Ed25519Tarkistin {
    // RFC 8410 SubjectPublicKeyInfo -prefiksi raakalle 32-tavuiselle julkiselle avaimelle.
    private val ETULIITE = byteArrayOf(
        0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70,
        0x03, 0x21, 0x00,
    )

    override fun kelpaa(julkinenAvain: ByteArray, tavut: ByteArray, allekirjoitus: ByteArray): Boolean =
        runCatching {
            // Prefixing the 32 raw key bytes lets X509EncodedKeySpec accept them; a missing
            // algorithm, a bad key or a bad signature all end in false.
            val avain = KeyFactory.getInstance("Ed25519")
                .generatePublic(X509EncodedKeySpec(ETULIITE + julkinenAvain))
            val tarkistus = Signature.getInstance("Ed25519")
            tarkistus.initVerify(avain)
            tarkistus.update(tavut)
            tarkistus.verify(allekirjoitus)
        }.getOrDefault(false)
}
