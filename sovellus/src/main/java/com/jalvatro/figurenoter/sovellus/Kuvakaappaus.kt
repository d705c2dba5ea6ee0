/*
 * Mutable process-wide flag that kuvakaappaustunnisteet reads on every call.
 */
package com.jalvatro.figurenoter.sovellus

object Kuvakaappaus {
    var päällä: Boolean = false
}
