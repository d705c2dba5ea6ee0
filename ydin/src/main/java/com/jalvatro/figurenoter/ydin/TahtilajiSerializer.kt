/*
 * Converts Tahtilaji to and from a JSON object by delegating to the generated TahtilajiJson
 * serializer and reusing its descriptor, so both classes share one wire shape. Decoding checks the
 * values first, so a bad stored time signature fails with IllegalArgumentException.
 */
package com.jalvatro.figurenoter.ydin

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Serialisoi Tahtilajin JSON-objektina `{ "osoittaja": n, "nimittäjä": n }` (kotlinx.serialization). */
object TahtilajiSerializer : KSerializer<Tahtilaji> {
    private val sisä = TahtilajiJson.serializer()
    override val descriptor: SerialDescriptor = sisä.descriptor

    override fun serialize(encoder: Encoder, value: Tahtilaji) =
        encoder.encodeSerializableValue(sisä, TahtilajiJson(value.osoittaja, value.nimittäjä))

    override fun deserialize(decoder: Decoder): Tahtilaji {
        val v = decoder.decodeSerializableValue(sisä)
        require(v.osoittaja > 0) { "Osoittajan on oltava positiivinen" }
        // For example, 6/8 passes, but a nimittäjä of 3 or an osoittaja of 0 throws.
        require(v.nimittäjä in Tahtilaji.sallitutNimittäjät) { "Nimittäjän on oltava 1, 2, 4 tai 8" }
        return Tahtilaji(v.osoittaja, v.nimittäjä)
    }
}
