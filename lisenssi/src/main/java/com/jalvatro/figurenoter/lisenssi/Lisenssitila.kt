/*
 * Models a license as one of three states: no key, not valid with an optional reason, or valid
 * with feature flags and an optional expiry; only the valid state permits features.
 */
package com.jalvatro.figurenoter.lisenssi

import java.time.Instant

sealed interface Lisenssitila {
    data object EiAvainta : Lisenssitila

    data class EiVoimassa(val syy: String?) : Lisenssitila

    data class Voimassa(
        val ominaisuudet: Map<String, Boolean>,
        val vanhenee: Instant?,
    ) : Lisenssitila

    val onVoimassa: Boolean
        get() = this is Voimassa

    // Ominaisuus on sallittu, ellei sitä ole erikseen merkitty pois päältä
    fun sallii(ominaisuus: String): Boolean =
        this is Voimassa && ominaisuudet[ominaisuus] != false
}
