package com.jalvatro.figurenoter.aani

/** Yhden analyysikehyksen piirteet. */
data class Kehys(
    /** Kehyksen aikakohta. */
    val aika: Double,
    /** Kehyksen kroma. */
    val kroma: List<Float>,
    /** Kehyksen spektrivuo. */
    val vuo: Float,
    /** Kehyksen energia. */
    val energia: Float,
)
