package com.jalvatro.figurenoter.sovellus

/** Valittu tiedosto: nimi ja sisältö. */
class ValittuTiedosto(val nimi: String, val tavut: ByteArray)
