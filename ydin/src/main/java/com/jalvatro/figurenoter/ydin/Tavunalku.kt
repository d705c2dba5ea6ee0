package com.jalvatro.figurenoter.ydin

/** Tavun alku ruudulla: [ankkuri]-tapahtuman merkki rivillä [rivi] x-koordinaatissa [x]. */
data class Tavunalku(val ankkuri: Tavuankkuri, val rivi: Int, val x: Double)
