package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.soitin.Midikosketin

object Midi {
    /**
     * Reading this before main assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var kosketin: Midikosketin
}
