/*
 * Chooses between sharp and flat spelling: ylennys gives a +1 semitone offset and the ylennys
 * accidental, and alennus gives -1 and alennus.
 */
package com.jalvatro.figurenoter.ydin

enum class Kirjoitusasu {
    ylennys,
    alennus;

    internal val siirtymä: Int
        get() = if (this == ylennys) 1 else -1

    internal val etumerkki: Etumerkki
        get() = if (this == ylennys) Etumerkki.ylennys else Etumerkki.alennus
}
