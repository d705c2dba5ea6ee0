package com.jalvatro.figurenoter.ydin

/**
 * Sallittu sävelala MIDI-numeroina: ison oktaavin pohjasävelestä
 * kolmiviivaiseen h:hon.
 */
object Sue4velala {
    val pienin: Int = Oktaavi.iso.pohjaMidi
    /**
     * The top note is h of the kolmiviivainen octave: its base MIDI plus h's semitone offset.
     */
    val suurin: Int = Oktaavi.kolmiviivainen.pohjaMidi + Sue4velnimi.h.puolisävelaskeleet
}
