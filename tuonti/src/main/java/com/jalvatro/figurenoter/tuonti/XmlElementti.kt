package com.jalvatro.figurenoter.tuonti

/** XML-puun elementti. */
class XmlElementti(
    val nimi: String,
    val attribuutit: Map<String, String>,
) {
    private val lapsilista = mutableListOf<XmlElementti>()
    /**
     * Children change only through lisää; this exposes the same list as read-only.
     */
    val lapset: List<XmlElementti> get() = lapsilista
    /**
     * Text fragments accumulate here; teksti trims them on every read.
     */
    internal val tekstiosat = StringBuilder()

    /** Elementin teksti trimmattuna. */
    val teksti: String get() = tekstiosat.toString().trim()

    internal fun lisää(lapsi: XmlElementti) {
        lapsilista.add(lapsi)
    }

    /**
     * Searches direct children only, unlike ensimmäinen.
     */
    fun lapsi(nimi: String): XmlElementti? = lapset.firstOrNull { it.nimi == nimi }

    /** Ensimmäinen alipuun elementti annetulla nimellä syvyyshaulla. */
    fun ensimmäinen(nimi: String): XmlElementti? {
        // Pre-order: a matching child wins over its own descendants and over later siblings.
        for (lapsi in lapset) {
            if (lapsi.nimi == nimi) return lapsi
            lapsi.ensimmäinen(nimi)?.let { return it }
        }
        return null
    }

    /** Kaikki alipuun elementit annetulla nimellä dokumenttijärjestyksessä. */
    fun kaikki(nimi: String): List<XmlElementti> = lapset.flatMap {
        (if (it.nimi == nimi) listOf(it) else emptyList()) + it.kaikki(nimi)
    }

    /** Ensimmäisen annetun nimisen alipuun elementin teksti tai tyhjä. */
    fun teksti(nimi: String): String = ensimmäinen(nimi)?.teksti.orEmpty()
}
