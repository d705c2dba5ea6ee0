package com.jalvatro.figurenoter.ydin

/**
 * Tahtimäärä: rivillä olevien tahtien määrä, pyydetty määrä ja mahdollinen
 * esteenä oleva arvo.
 */
data class Tahtimäärä(val tahtejaRivilla: Int, val pyydetty: Int, val esteenä: Int?)
