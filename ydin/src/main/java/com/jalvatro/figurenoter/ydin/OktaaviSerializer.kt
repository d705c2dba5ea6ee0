/*
 * Writes an Oktaavi as its bare rawValue integer and reads one back, so the stored form depends on
 * the rawValue numbers and not on the enum names.
 */
package com.jalvatro.figurenoter.ydin

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object OktaaviSerializer : KSerializer<Oktaavi> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("Oktaavi", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: Oktaavi) {
        encoder.encodeInt(value.rawValue)
    }

    override fun deserialize(decoder: Decoder): Oktaavi {
        val arvo = decoder.decodeInt()
        // An unknown integer, such as 7, throws IllegalArgumentException and stops decoding,
        // instead of returning a default octave.
        return Oktaavi.raaka(arvo) ?: throw IllegalArgumentException("Tuntematon oktaavi: $arvo")
    }
}
