package com.jalvatro.figurenoter.sovellus.editori

/**
 * Entry names are lowercase, and valueOf lookups must match them exactly.
 */
enum class Paneeli { sävelet, soinnut }
