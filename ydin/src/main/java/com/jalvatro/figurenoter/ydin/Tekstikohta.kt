package com.jalvatro.figurenoter.ydin

/**
 * Tekstikohta: rivi ja x.
 */
data class Tekstikohta(val rivi: Int, val x: Double)
