package com.jalvatro.figurenoter.ydin

/**
 * MIDI-syötteen tila: sävelet, soinnut tai jaettu jakopisteen kohdalta.
 */
enum class Midisyöttötila { sävelet, soinnut, jaettu;
}
