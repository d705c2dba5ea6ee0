package com.jalvatro.figurenoter.ydin

/**
 * MIDI-syötteen tila: sävelet, soinnut tai jaettu jakopisteen kohdalta.
 */
enum class Midisyuf6ttuf6tila { sävelet, soinnut, jaettu;
}
