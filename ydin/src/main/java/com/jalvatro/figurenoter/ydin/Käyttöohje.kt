package com.jalvatro.figurenoter.ydin

/** Käyttöohjeen sijainti ja kielen valinta. */
object Käyttöohje {
    const val kansio = "Ohje"
    const val sivu = "index.html"

    /** Sovelluksen kielikoodin kieliosa, jos ohje on saatavilla sillä
     *  kielellä; muuten null. */
    fun kieli(sovelluksenKieli: String?, saatavilla: List<String>): String? {
        val koodi = sovelluksenKieli
            ?.split('-', '_')?.firstOrNull()?.lowercase()
        // A null or empty code returns null without searching the list.
        if (koodi.isNullOrEmpty()) return null
        return saatavilla.firstOrNull { it == koodi }
    }

    fun polku(kieli: String) = "$kansio/$kieli/$sivu"

    /** Luku kelpaa ankkuriksi vain, jos se on tunnettu. */
    fun ankkuri(luku: String?, tunnetut: Set<String>): String? =
        luku?.takeIf { it.isNotEmpty() && it in tunnetut }
}
