/*
 * Verifies an Ed25519 signature over bytes with a raw public key.
 */
package com.jalvatro.figurenoter.lisenssi

interface Ed25519Tarkistin {
    fun kelpaa(julkinenAvain: ByteArray, tavut: ByteArray, allekirjoitus: ByteArray): Boolean
}
