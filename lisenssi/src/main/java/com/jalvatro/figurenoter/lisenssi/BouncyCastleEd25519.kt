/*
 * Implements Ed25519Tarkistin with BouncyCastle's signer in verify mode, reading the key from
 * offset 0 and feeding it every payload byte; any exception, such as from a malformed key, yields
 * false.
 */
package com.jalvatro.figurenoter.lisenssi

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/** Ed25519-tarkistus BouncyCastlella. */
object BouncyCastleEd25519 : Ed25519Tarkistin {
    override fun kelpaa(julkinenAvain: ByteArray, tavut: ByteArray, allekirjoitus: ByteArray): Boolean =
        runCatching {
            val tarkistus = Ed25519Signer()
            tarkistus.init(false, Ed25519PublicKeyParameters(julkinenAvain, 0))
            tarkistus.update(tavut, 0, tavut.size)
            tarkistus.verifySignature(allekirjoitus)
        }.getOrDefault(false)
}
