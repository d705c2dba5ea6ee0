/*
 * Decides whether text is Finnish. The text is split on non-letters, each word is tested against
 * spelling rules and a list of common words from other languages, and at least four fifths of the
 * words must pass.
 */
package com.jalvatro.figurenoter.ydin

object Sanojenkieli {

    const val tavutusAvain = "sanat.tavutus"

    private val vokaalit = "aeiouyäö"
    private val takavokaalit = "aou"
    private val etuvokaalit = "äöy"
    private val kirjaimet = "adeghijklmnoprstuvyäö"
    private val harmoniaRaja = 7
    private val loppukonsonantit = "nstlrh"
    private val muunkieliset: Set<String> = setOf(
        "a", "i", "the", "to", "is", "it", "in", "are", "all", "that", "this", "his", "her", "she",
        "as", "at", "up", "oh", "my", "so", "go", "do", "be", "was", "will", "love", "live", "little",
        "one", "true", "time", "heart", "night", "light",
        "och", "du", "det", "ett", "som", "till", "inte", "vi", "var", "han", "hon", "ska", "när",
        "är", "sitt", "alla",
        "die", "der", "das", "ist", "ein", "eine", "sie", "mit", "auf", "und", "nicht", "ich",
        "dir", "mir",
    )

    /** Kertooko teksti suomen kieltä: vähintään neljä viidesosaa sanoista näyttää suomelta. */
    fun onSuomea(teksti: String): Boolean {
        // NFC composes ä and ö into single characters so they match the letter sets.
        val s = nfc(teksti).lowercase()
        val sanat = Regex("""[^\p{L}]+""").split(s).filter { it.isNotEmpty() }
        if (sanat.isEmpty()) return false
        val suomalaisia = sanat.count { näyttääSuomelta(it) }
        // This is an integer form of passed/total ≥ 4/5: 4 of 5 gives 20 ≥ 20, true; 3 of 5 gives
        // 15 < 20, false.
        return suomalaisia * 5 >= sanat.size * 4
    }

    private fun näyttääSuomelta(sana: String): Boolean {
        if (sana in muunkieliset) return false
        if (sana.any { it !in kirjaimet }) return false
        val viimeinen = sana.last()
        if (viimeinen !in vokaalit && viimeinen !in loppukonsonantit) return false
        // Every g must follow an n, so "kangas" passes and "gaala" fails.
        if (sana.withIndex().any { (i, c) -> c == 'g' && (i == 0 || sana[i - 1] != 'n') }) return false
        if (sana.length < harmoniaRaja) {
            if (sana.any { it in takavokaalit } && sana.any { it in etuvokaalit }) return false
        }
        // A word starting with two consonants fails, for example "stadi".
        if (sana.length > 1 && sana[0] !in vokaalit && sana[1] !in vokaalit) return false
        if (sana.none { it in vokaalit }) return false
        return true
    }
}
