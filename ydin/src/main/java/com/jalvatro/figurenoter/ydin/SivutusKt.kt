/*
 * Cuts a page layout down to a range of rows, shifting them up so the first kept row starts at y
 * zero, and recomputes the page height.
 */
@file:JvmName("SivutusKt")

package com.jalvatro.figurenoter.ydin

/** Sivun riviosajoukko koordinaatistossa, jossa ensimmäinen rivi alkaa nollasta. */
fun Sivuasettelu.osa(rivit: IntRange): Sivuasettelu {
    val yläraja = this.rivit.getOrNull(rivit.first)?.y ?: 0.0
    // Row numbers outside the list are dropped rather than failing.
    val sivunRivit = rivit.mapNotNull { rivinNumero ->
        this.rivit.getOrNull(rivinNumero)?.let { rivi ->
            rivi.copy(
                y = rivi.y - yläraja,
                tahdit = rivi.tahdit.map { tahti -> tahti.copy(y = tahti.y - yläraja) },
            )
        }
    }
    // For example, a last row at y 120 whose first measure is 40 high gives a height of 160.
    val korkeus = sivunRivit.lastOrNull()?.let { it.y + (it.tahdit.firstOrNull()?.korkeus ?: 0.0) } ?: 0.0
    return copy(rivit = sivunRivit, korkeus = korkeus)
}
