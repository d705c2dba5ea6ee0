/*
 * Bundles three callbacks: kuvista and skannaa may be null, while tiedostosta is always required.
 */
package com.jalvatro.figurenoter.sovellus

class Kuvalähteet(
    val kuvista: (() -> Unit)?,
    val tiedostosta: () -> Unit,
    val skannaa: (() -> Unit)?,
)
