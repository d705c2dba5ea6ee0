package com.jalvatro.figurenoter.ydin

/**
 * Only vapaasti has no default placement; the others place the chord at 0.0.
 */
enum class Sijoittelutapa {
    tavulle,
    iskulle,
    vapaasti;

    /** Soinnun sijoitus ilman valintaa; vapaassa sijoittelussa sitä ei ole. */
    val sijoitusIlmanValintaa: Sointusijoitus?
        get() = if (this == vapaasti) null else Sointusijoitus(0.0)
}
