package com.jalvatro.figurenoter.aani

import kotlin.math.pow

/**
 * Kappale jaettuna kehyksiin sekä sen iskut, tempo ja viritys. Kehykset on
 * järjestetty ajallisesti ja niiden väli on [kehysväli] sekuntia.
 */
data class Sointuanalyysi(
  val kehykset: List<Kehys>,
  val kehysväli: Double,
  val iskut: List<Double>,
  val tempo: Double,
  val viritys: Double,
) {
  /** Iskusointu: paras sointu (null = ei sointua) ja sen pistemäärä. */
  data class Iskusointu(val sointu: Sointupohja?, val varmuus: Float)

  /**
   * Analyysin säädöt: [terävyys] skaalaa havainnot, [eiSointuaRaja] on ei-soinnun
   * pistemäärä, [hiljaisuusDb] on hiljaisuusraja suhteessa voimakkaimpaan iskuun
   * ja [pysyminen] annetaan Viterbille.
   */
  data class Parametrit(
    val terävyys: Double = 20.0,
    val eiSointuaRaja: Float = 0.65f,
    val hiljaisuusDb: Float = -40f,
    val pysyminen: Double = 0.8,
  )

  /** Kesto sekunneissa. */
  val kesto: Double get() = kehykset.size * kehysväli

  /**
   * Päättelee soinnun jokaiselle iskulle. Iskun kehysten kroma pisteytetään
   * kaikille soinnuille; hiljaisissa iskuissa ei-sointu saa täydet pisteet.
   * Lopullisen sointupolun valitsee Viterbi.
   */
  fun iskusoinnut(p: Parametrit = Parametrit()): List<Iskusointu> {
    // Every later list is built per beat window, so all of them have one entry per beat, in beat
    // order.
    val iskuIkkunat = iskuikkunat()
    if (iskuIkkunat.isEmpty()) return emptyList()
    val iskujenEnergiat = iskuIkkunat.map { ikkuna ->
      val suuruusjärjestys = ikkuna.map { it.energia }.sorted()
      // The median frame energy; for an even count this takes the upper middle value. An empty
      // window counts as zero energy.
      if (suuruusjärjestys.isEmpty()) 0f else suuruusjärjestys[suuruusjärjestys.size / 2]
    }
    val vahvin = iskujenEnergiat.maxOrNull() ?: 0f
    // Converts decibels to a power ratio, e.g. -40 dB gives vahvin × 0.0001.
    val hiljaisuus = vahvin * 10.0.pow((p.hiljaisuusDb / 10).toDouble()).toFloat()

    val pisteJaErotus = iskuIkkunat.zip(iskujenEnergiat).map { (ikkuna, energia) ->
      val hiljaisuuspätkä = energia <= hiljaisuus || vahvin == 0f
      val iskuKroma = FloatArray(12)
      for (kehys in ikkuna) for (s in 0 until 12) iskuKroma[s] += kehys.kroma[s]
      if (hiljaisuuspätkä) {
        // On a silent beat every chord scores 0 and no-chord scores 1.
        List(Sointupohja.kaikki.size) { 0f } to 1f
      } else {
        val pisteet = Sointupisteet.pisteet(iskuKroma.toList())
        pisteet to p.eiSointuaRaja
      }
    }

    // No-chord is appended last, so its state index equals Sointupohja.kaikki.size.
    val pisteet = pisteJaErotus.map { (pisteet, ei) -> pisteet.toMutableList<Float>().also { it.add(ei) } }
    // A score of 1 maps to 0. With the defaults, the no-chord score 0.65 maps to 20 × (0.65 − 1) =
    // −7.
    val havainnot = pisteet.map { rivi -> rivi.map { p.terävyys * (it.toDouble() - 1) } }
    val eiSointuaIndeksi = Sointupohja.kaikki.size
    // varmuus is the unscaled score of the chosen state.
    return Viterbi(p.pysyminen).polku(havainnot).zip(pisteet) { tila, rivi ->
      Iskusointu(
        sointu = if (tila == eiSointuaIndeksi) null else Sointupohja.kaikki[tila],
        varmuus = rivi[tila],
      )
    }
  }

  /**
   * Jakaa kehykset iskujen välisiin ikkunoihin. Viimeisen iskun ikkuna on
   * iskuvälien mediaanin pituinen, tai tempon mukainen, jos iskuja on vain yksi.
   */
  internal fun iskuikkunat(): List<List<Kehys>> {
    if (iskut.isEmpty() || kehykset.isEmpty()) return emptyList()
    val iskujenVälit = iskut.drop(1).zip(iskut) { seuraava, nykyinen -> seuraava - nykyinen }.sorted()
    // Upper median of the sorted gaps. With a single beat, it falls back to the tempo, e.g. 120
    // gives 0.5 s.
    val tavallinenVälin = if (iskujenVälit.isEmpty()) 60.0 / tempo else iskujenVälit[iskujenVälit.size / 2]
    // The extra boundary closes the last beat's window.
    val rajat = iskut + (iskut.last() + tavallinenVälin)
    return rajat.zip(rajat.drop(1)) { alku, loppu ->
      val alkuIndeksi = minOf(kehykset.size, maxOf(0, (alku / kehysväli).pyöristetty().toInt()))
      val loppuIndeksi = minOf(kehykset.size, maxOf(alkuIndeksi, (loppu / kehysväli).pyöristetty().toInt()))
      kehykset.subList(alkuIndeksi, loppuIndeksi)
    }
  }

}
