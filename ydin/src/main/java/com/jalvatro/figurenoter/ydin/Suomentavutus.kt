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
    fun tavuta(teksti: String): List<Tavu> = nfc(teksti).erotaVälilyönneillä().flatMap { sana ->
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

/**
 * Lisää kappaleeseen säkeistöt samoilla nuoteilla: jokainen säkeistö tavutetaan ja sen tavut
 * liitetään melodian säveliin. Ylimääräiset tavut liitetään melodian viimeiseen säveleen.
 * Palauttaa uuden kappaleen sekä huomautukset säkeistöistä, joiden tavumäärä ei vastaa
 * melodian sävelten määrää.
 */
fun Kappale.lisääSäkeistötSamoillaNuoteilla(säkeistöt: List<Pair<Int, String>>): Pair<Kappale, List<Epävarmuus>> {
  val melodia = tahdit
  val sävelet = melodia.sumOf { tahti -> tahti.tapahtumat.count { it is Sävel } }
  val huomautukset = mutableListOf<Epävarmuus>()
  val uudetTahdit = tahdit.toMutableList()
  if (uudetTahdit.isNotEmpty()) {
    // The last original bar gets rivinvaihto = true, as does the last bar of every verse copy, so each
    // appended block ends flagged.
    uudetTahdit[uudetTahdit.count() - 1] = uudetTahdit.last().copy(rivinvaihto = true)
  }
  for ((numero, teksti) in säkeistöt) {
    val tavut = Suomentavutus.tavuta(teksti)
    // One-based number of this verse's first bar: with four melody bars, verse one starts at 5 and
    // verse two at 9.
    val ensimmäinen = uudetTahdit.count() + 1
    val jäljellä = ArrayDeque(tavut)
    var viimeinenSävel: Pair<Int, Int>? = null
    // Copies the original melody, not uudetTahdit, so earlier verses are never re-copied.
    val kopio = melodia.withIndex().map { (t, tahti) ->
      tahti.copy(
        tapahtumat = tahti.tapahtumat.withIndex().map { (j, tapahtuma) ->
          if (tapahtuma is Sävel) {
            viimeinenSävel = t to j
            val tavu = if (jäljellä.isEmpty()) null else jäljellä.removeFirst()
            if (tavu != null) tapahtuma.tavulla(tavu.teksti, tavu.jatkuu) else tapahtuma.tavulla(null, false)
          } else {
            tapahtuma.tavulla(null, false)
          }
        },
        rivinvaihto = null
      )
    }.toMutableList()
    // Local copy, because the lambda-captured var cannot be smart-cast.
    val v = viimeinenSävel
    // Surplus syllables join the last note's text: three notes and five syllables put syllables
    // 3–5 on note 3.
    if (!jäljellä.isEmpty() && v != null) {
      val tavu = kopio[v.first].tapahtumat[v.second].tavu
      if (tavu != null) {
        val loput = listOf(Tavu(tavu, kopio[v.first].tapahtumat[v.second].tavuJatkuu)) + jäljellä
        val tapahtumat = kopio[v.first].tapahtumat.toMutableList()
        tapahtumat[v.second] = tapahtumat[v.second].tavulla(Tavutus.tekstiksi(loput), false)
        kopio[v.first] = kopio[v.first].copy(tapahtumat = tapahtumat)
      }
    }
    if (!kopio.isEmpty()) {
      kopio[kopio.count() - 1] = kopio.last().copy(rivinvaihto = true)
    }
    uudetTahdit += kopio
    // Warns on both too few and too many syllables.
    if (tavut.count() != sävelet) {
      huomautukset.add(
        Epävarmuus(
          tahti = ensimmäinen,
          viesti = "Säkeistössä $numero on ${tavut.count()} tavua mutta melodiassa $sävelet säveltä. Tarkista tavutus tahdista $ensimmäinen alkaen.",
          lähde = Epävarmuus.Lähde.validointi
        )
      )
    }
  }
  return copy(tahdit = uudetTahdit) to huomautukset
}
