/*
 * Bundles a license response with its login token and e-mail address.
 */
package com.jalvatro.figurenoter.lisenssi

data class Kirjautuminen(
    val vastaus: Lisenssivastaus,
    val token: String,
    val sähköposti: String
)
