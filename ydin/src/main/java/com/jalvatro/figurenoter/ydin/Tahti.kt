/*
 * Serializable data for one bar: its event list and chord list, plus optional nullable fields,
 * among them extra event lists.
 */
package com.jalvatro.figurenoter.ydin

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * Decoding fails if tapahtumat or soinnut is missing from the input, despite their defaults; the
 * nullable fields are left out when encoding while they are null.
 */
@Serializable
data class Tahti(
    @Required val tapahtumat: List<Tapahtuma> = listOf(),
    @Required val soinnut: List<Tahdinsointu> = listOf(),
    @EncodeDefault(EncodeDefault.Mode.NEVER) val rivinvaihto: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val kertausAlkaa: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val kertausLoppuu: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val maali: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val lisäraidat: List<List<Tapahtuma>>? = null
)
