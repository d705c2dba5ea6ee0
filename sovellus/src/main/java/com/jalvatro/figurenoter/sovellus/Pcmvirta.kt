/*
 * Closable PCM source whose blocks callers pull with lue, which may return null.
 */
package com.jalvatro.figurenoter.sovellus

import java.io.Closeable

/**
 * Lohkoittain luettava PCM-äänivirta.
 */
internal interface Pcmvirta : Closeable {
    val näytetaajuus: Double
    val kanavia: Int

    val kesto: Double?

    fun lue(): ByteArray?
}
