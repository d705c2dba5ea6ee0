package com.jalvatro.figurenoter.ydin

/**
 * Yhden sivun asettelu: sivun rivit ja kunkin rivin tahdit.
 */
data class Sivuasettelu(
    val leveys: Double,
    val korkeus: Double,
    val näkymä: Näkymä,
    val rivit: List<Riviasettelu>,
    /** Ylileveät rivit tahti-indekseinä. */
    val ylileveätRivit: List<List<Int>>,
    /** Raitojen nimilaidan leveys. */
    val nimilaita: Double = 0.0,
    /** Raitojen nimet. */
    val raitojenNimet: List<String> = emptyList(),
    val tavuKoko: Double = 13.0,
    /** Tahtimäärämerkintä; null = ei merkintää. */
    val tahtimäärä: Tahtimäärä? = null,
    /** Otsikkotekstien rivimäärä. */
    val tekstirivejä: Int = 1,
) {

    /**
     * Every measure of the page in row order, rebuilt on each read. An empty row list gives an
     * empty list.
     */
    val tahdit: List<Tahtiasettelu>
        get() = rivit.flatMap { it.tahdit }

    /** Riviryhmittely tahtien indekseinä. */
    val rivijako: List<List<Int>>
        get() = rivit.map { rivi -> rivi.tahdit.map { it.indeksi } }
}
