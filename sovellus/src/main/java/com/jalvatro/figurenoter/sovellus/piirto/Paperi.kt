package com.jalvatro.figurenoter.sovellus.piirto

import androidx.compose.ui.graphics.Color

/**
 * Teemasta riippumattomat paperin värit (sävelten värit tulevat muualta).
 */
object Paperi {
    val tausta = Color.White
    /**
     * These go through heksaväri, which forces full opacity, so none of these colors can be
     * transparent.
     */
    val ääriviiva = heksaväri("#333333")
    val teksti = heksaväri("#111111")

    /** Epävarman kohdan taustaväri. */
    val epävarma = heksaväri("#FFF8CC")

    /** Soivan kohdan tausta ja reuna. */
    val soi = heksaväri("#E3F2FD")
    val soiReuna = heksaväri("#1565C0")
}
