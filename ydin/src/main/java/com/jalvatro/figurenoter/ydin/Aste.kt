package com.jalvatro.figurenoter.ydin

/** Sointuaste: väli ja siihen liitetty merkintä. */
data class Aste(val väli: Väli, val liite: String)
