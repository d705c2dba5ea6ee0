package com.jalvatro.figurenoter.ydin

import com.jalvatro.figurenoter.ydin.Sävelnimi.*

object Värit {
    // Hex "#RRGGBB" strings; tekstivärit is looked up by the same key, so both maps must list the
    // same names.
    val sävelvärit = mapOf(
        c to "#E30613", // punainen
        d to "#B5813F", // ruskea
        e to "#C6C6C6", // vaaleanharmaa
        f to "#009FE3", // syaani
        g to "#000000", // musta
        a to "#FFED00", // keltainen
        h to "#3AAA35" // vihreä
    )

    /** tekstin väri, joka erottuu kunkin sävelvärin päällä */
    val tekstivärit = mapOf(
        c to "#FFFFFF", // valk.
        d to "#FFFFFF", // valk.
        e to "#000000", // must.
        f to "#FFFFFF", // valk.
        g to "#FFFFFF", // valk.
        a to "#000000", // must.
        h to "#FFFFFF" // valk.
    )
}
