package com.jalvatro.figurenoter.sovellus.editori

/**
 * Leikepöytä, joka säilyttää sisällön muistissa. Kirjoitus korvaa aiemman
 * sisällön kaikilta tyypeiltä.
 */
class Muistileikepöytä : Leikepöytä {

    private val sisältö = mutableMapOf<String, String>()

    override fun kirjoita(tyyppi: String, teksti: String) {
        // Clearing first means a read of any other type returns null after a write.
        sisältö.clear()
        sisältö[tyyppi] = teksti
    }

    override fun lue(tyyppi: String): String? = sisältö[tyyppi]
}
