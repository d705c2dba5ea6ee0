/*
 * Holds a bar number and an index as an immutable value pair.
 */
package com.jalvatro.figurenoter.sovellus.editori

data class Sävelvalinta(val tahti: Int, val indeksi: Int)
