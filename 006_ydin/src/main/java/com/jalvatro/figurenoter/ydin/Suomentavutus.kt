package com.jalvatro.figurenoter.ydin

/**
 * Suomen kielen tavutin.
 *
 * Uusi tavu alkaa konsonantista, kun tavussa on jo vokaali ja konsonanttia seuraa
 * vokaali, tai vokaalista, kun edellinen vokaali ei muodosta sen kanssa pitkää
 * vokaalia tai diftongia.
 */
object Suomentavutus {

    private val vokaalit = setOf('a','e','i','o','u','y','ä','ö','å')

    // Diftongit, jotka pidetään aina samassa tavussa
    private val diftongit = setOf(
        "ai","ei","oi","ui","yi","äi","öi",
        "au","eu","iu","ou","ey","äy","öy","iy",
    )
    // Diftongit, jotka pidetään yhdessä vain sanan ensimmäisessä tavussa
    private val ensitavunDiftongit = setOf("ie","uo","yö")

    /** Tavuttaa tekstin sanoittain; väliviivalliset sanat jaetaan väliviivojen kohdalta. */
    fun tavuta(teksti: String): List<Tavu> = erotaVälilyönneillä(teksti.nfc()).flatMap { sana ->
        val osat: List<String> = if (sana.contains('-')) {
            // Repeated or edge hyphens give empty parts, which are dropped.
            sana.split("-").filter { it.isNotEmpty() }
        } else {
            tavutaSana(sana)
        }
        // True for every part except the word's last.
        osat.mapIndexed { i, p -> Tavu(p, i < osat.size - 1) }
    }

    /** Tavuta yksi sanaosa (ei sisäisiä väliviivoja). Säilyttää alkuperäisen kirjainkoon. */
    fun tavutaSana(sana: String): List<String> {
        val chars = sana.toList()
        val lower = chars.map { it.lowercaseChar() }
        // A word with no vowel, including an empty one, comes back whole.
        if (lower.none { it in vokaalit }) return listOf(sana)

        val bounds = mutableListOf<Int>() // tavujen alkuindeksit
        var syllStart = 0

        for (i in 1 until chars.size) {
            val c = lower[i]
            val prev = lower[i - 1]
            val syllHasVowel = lower.subList(syllStart, i).any { it in vokaalit }

            if (c !in vokaalit) {
                // Konsonantti aloittaa uuden tavun, jos tavussa on jo vokaali ja konsonanttia seuraa vokaali.
                if (!(syllHasVowel && i + 1 < chars.size && lower[i + 1] in vokaalit && c.isLetter())) continue
            } else {
                if (prev !in vokaalit) continue // vokaali-konsonantti-rajan käsittelee konsonantti-haara
                // Tavun lopussa olevan vokaalijonon pituus.
                val core = lower.subList(syllStart, i).asReversed().takeWhile { it in vokaalit }.size
                val pair = "" + prev + c
                val hasLong = prev == c
                val isDiphthong = pair in diftongit ||
                    (bounds.isEmpty() && pair in ensitavunDiftongit) // vain sanan ensimmäisessä tavussa
                // A vowel merges only into a run of one vowel. In "kauan", "au" merges but the
                // next "a" starts a syllable: "kau", "an".
                val shouldMerge = core == 1 && (hasLong || isDiphthong)
                if (shouldMerge) continue
            }
            bounds += i
            syllStart = i
        }

        val out = mutableListOf<String>()
        var a = 0
        // Boundaries are ascending, and adding chars.size closes the final syllable.
        for (b in bounds + chars.size) { out += chars.subList(a, b).joinToString(""); a = b }
        return out
    }
}
