package com.jalvatro.figurenoter.ydin

/** Kohdistin: tahti ja kohta tahdin sisällä. */
data class Kohdistin(val tahti: Int = 0, val kohta: Int = 0)
