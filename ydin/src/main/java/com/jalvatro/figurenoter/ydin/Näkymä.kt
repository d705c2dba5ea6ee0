package com.jalvatro.figurenoter.ydin

/** Tahdin näkymä: mitkä raidat tahtiin piirretään. */
enum class Näkymä {
    /** Melodia ja soinnut. */
    melodia,

    /** Soinnut ilman melodiaa. */
    soinnut,

    /** Melodia ilman sointuja. */
    nuotit,
    /**
     * The semicolon ends the entry list and is required because members follow.
     */
    ;

    /** Piirretäänkö tahtiin melodiarivi. */
    val näytäMelodia: Boolean get() = this != soinnut

    /** Piirretäänkö tahtiin soinnut. */
    val näytäSoinnut: Boolean get() = this != nuotit
}
