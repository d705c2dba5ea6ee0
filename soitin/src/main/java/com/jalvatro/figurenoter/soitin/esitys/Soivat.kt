/*
 * Snapshot of sounding input as Int keys mapped to Double values; hiljaa holds none.
 */
package com.jalvatro.figurenoter.soitin.esitys

data class Soivat(val sävelet: Map<Int, Double>) {
    companion object {
        val hiljaa = Soivat(emptyMap())
    }
}
