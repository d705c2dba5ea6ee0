package com.jalvatro.figurenoter.ydin

/**
 * Sallittu sävelala MIDI-numeroina: ison oktaavin pohjasävelestä
 * kolmiviivaiseen h:hon.
 */
object Sävelala {
    val pienin: Int = Oktaavi.iso.pohjaMidi
    /**
     * The top note is h of the kolmiviivainen octave: its base MIDI plus h's semitone offset.
     */
    val suurin: Int = Oktaavi.kolmiviivainen.pohjaMidi + Sävelnimi.h.puolisävelaskeleet
}
