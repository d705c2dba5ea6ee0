package com.jalvatro.figurenoter.soitin

/** Yksi järjestelmän MIDI-lähde tai -kohde. */
data class Midilaite(val tunnus: String, val nimi: String)
