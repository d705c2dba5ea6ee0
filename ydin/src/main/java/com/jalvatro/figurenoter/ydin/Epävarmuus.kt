package com.jalvatro.figurenoter.ydin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Epävarmuusmerkintä tahtiin (tai koko kappaleeseen, kun [tahti] puuttuu); [lähde] kertoo,
 * syntyikö merkintä AI:lta vai validoinnista.
 */
@Serializable
@SerialName("com.jalvatro.figurenoter.ydin.Epävarmuus")
data class Epävarmuus(
    val tahti: Int?,
    val viesti: String,
    val lähde: Lähde,
) {
    override fun toString(): String = "Epävarmuus(tahti=$tahti, viesti=$viesti, lähde=$lähde)"

    /**
     * Serialized by constant name, so renaming ai or validointi breaks stored data.
     */
    @Serializable
    @SerialName("com.jalvatro.figurenoter.ydin.Epävarmuus.Lähde")
    enum class Lähde { ai, validointi }
}
