package com.jalvatro.figurenoter.tuonti

/**
 * Splits on whitespace runs; blank input gives an empty list.
 */
internal fun String.sanoiksi(): List<String> {
    val osat = mutableListOf<String>()
    val nykyinen = StringBuilder()
    for (c in this) if (c.isWhitespace()) {
        if (nykyinen.isNotEmpty()) { osat += nykyinen.toString(); nykyinen.clear() }
    } else nykyinen.append(c)
    if (nykyinen.isNotEmpty()) osat += nykyinen.toString()
    return osat
}
