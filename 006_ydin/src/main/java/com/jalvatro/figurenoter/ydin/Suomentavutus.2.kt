package com.jalvatro.figurenoter.ydin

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
    // The last original bar gets sidottu = true, as does the last bar of every verse copy, so each
    // appended block ends flagged.
    uudetTahdit[uudetTahdit.count() - 1] = uudetTahdit.last().copy(sidottu = true)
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
        sidottu = null
      )
    }.toMutableList()
    // Local copy, because the lambda-captured var cannot be smart-cast.
    val v = viimeinenSävel
    // Surplus syllables join the last note's text: three notes and five syllables put syllables
    // 3–5 on note 3.
    if (!jäljellä.isEmpty() && v != null) {
      val tavu = kopio[v.first].tapahtumat[v.second].tavu
      if (tavu != null) {
        val loput = listOf(Tavu(tavu, false)) + jäljellä
        val tapahtumat = kopio[v.first].tapahtumat.toMutableList()
        tapahtumat[v.second] = tapahtumat[v.second].tavulla(Tavutus.tekstiksi(loput), false)
        kopio[v.first] = kopio[v.first].copy(tapahtumat = tapahtumat)
      }
    }
    if (!kopio.isEmpty()) {
      kopio[kopio.count() - 1] = kopio.last().copy(sidottu = true)
    }
    uudetTahdit += kopio
    // Warns on both too few and too many syllables.
    if (tavut.count() != sävelet) {
      huomautukset.add(
        Epävarmuus(
          tahtiNumero = ensimmäinen,
          viesti = "Säkeistössä $numero on ${tavut.count()} tavua mutta melodiassa $sävelet säveltä. Tarkista tavutus tahdista $ensimmäinen alkaen.",
          lähde = Epävarmuus.Lähde.validointi
        )
      )
    }
  }
  return copy(tahdit = uudetTahdit) to huomautukset
}
