/*
 * Turns samples fed in chunks of any size into frames: a queue collects samples, and each full
 * window, advanced by the hop, gives one frame. A frame keeps the loudest log-compressed FFT bin
 * per MIDI note and folds the notes into twelve pitch classes. It also holds positive spectral
 * flux from a shorter centred window and the mean power. The queue, the previous flux spectrum,
 * the tuning estimate and the frame counter persist between calls, so one instance serves one
 * signal in order.
 */
package com.jalvatro.figurenoter.aani

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log2
import kotlin.math.ln1p
import kotlin.math.max
import kotlin.math.pow

/**
 * Puskuroiva kromagrammilaskuri: näytteitä voi syöttää missä paloissa
 * tahansa, ja kehykset muodostetaan sitä mukaa kuin ikkunallinen näytteitä
 * on kertynyt.
 */
class Kromagrammi(val asetukset: Asetukset = Asetukset()) {

  data class Asetukset(
    val näytetaajuus: Double = 22050.0,
    val ikkuna: Int = 4096,
    val hyppy: Int = 512,
    // Lyhyempi ikkuna positiivisen spektrivuon laskentaan.
    val vuoikkuna: Int = 1024,
    val alinSävel: Int = 36,
    val ylinSävel: Int = 96,
    val viritys: Double = 440.0,
  ) {
    /** Viritys senttipoikkeamana A4 = 440 Hz:stä (100 = puolisävel). */
    fun viritys(senttejä: Double) = copy(viritys = 440 * 2.0.pow(senttejä / 1200))
  }

  init {
    // Among positive sizes, countOneBits() is 1 only for powers of two: 4096 passes, 3000 fails.
    require(asetukset.ikkuna.countOneBits() == 1) { "`ikkuna` must be a power of two" }
  }

  private val fft = Fft(asetukset.ikkuna)
  private val hann = hanning(asetukset.ikkuna)
  private val vuoFft = Fft(asetukset.vuoikkuna)
  private val vuoHann = hanning(asetukset.vuoikkuna)
  // Kunkin binin lähin sävel (MIDI); -1, jos bini on tasavirta tai
  // sävelalueen ulkopuolella.
  private val binienSävelet = IntArray(asetukset.ikkuna / 2) { bini ->
    if (bini == 0) -1 else {
      // With default settings bin 20 is 20·22050/4096 ≈ 107.7 Hz, giving 69 + 12·log2(107.7/440) ≈
      // 44.6 before pyöristetty, inside 36..96.
      val sävel = (69 + 12 * log2(bini * asetukset.näytetaajuus /
        asetukset.ikkuna / asetukset.viritys)).pyöristetty().toInt()
      if (sävel in asetukset.alinSävel..asetukset.ylinSävel) sävel else -1
    }
  }

  private var jono = FloatArray(asetukset.ikkuna * 2)
  /**
   * The queue starts with half a window of zeros, so the first frame is centred on the first real
   * sample; lopeta adds the matching half window at the end.
   */
  private var jonossa = asetukset.ikkuna / 2
  private var kehyksiä = 0
  private var edellinen: FloatArray? = null

  var viritysarvio = Viritysarvio()
    private set

  val kehysväli get() = asetukset.hyppy / asetukset.näytetaajuus

  fun syötä(näytteet: FloatArray): List<Kehys> {
    if (jonossa + näytteet.size > jono.size) {
      jono = jono.copyOf(max(jono.size * 2, jonossa + näytteet.size))
    }
    näytteet.copyInto(jono, jonossa)
    jonossa += näytteet.size

    val kehykset = mutableListOf<Kehys>()
    var alku = 0
    while (jonossa - alku >= asetukset.ikkuna) {
      kehykset.add(kehys(jono, alku))
      alku += asetukset.hyppy
    }
    if (alku > 0) {
      // Samples from the first unused frame start onward move to the front, so the next call
      // continues from there.
      jono.copyInto(jono, 0, alku, jonossa)
      jonossa -= alku
    }
    return kehykset
  }

  /**
   * Syöttää lopuksi puolen ikkunan hiljaisuuden, jotta signaalin loppu saa
   * omat kehyksensä.
   */
  fun lopeta(): List<Kehys> = syötä(FloatArray(asetukset.ikkuna / 2))

  private fun kehys(lähde: FloatArray, alku: Int): Kehys {
    val ikkunoitu = FloatArray(asetukset.ikkuna) { lähde[alku + it] * hann[it] }
    val amplitudit = amplitudit(ikkunoitu, fft)
    viritysarvio = viritysarvio.lisää(amplitudit, asetukset.näytetaajuus)
    val logaritmit = FloatArray(amplitudit.size) { ln1p(100 * amplitudit[it]) }
    val sävelet = FloatArray(128)
    binienSävelet.forEachIndexed { bini, sävel ->
      if (sävel >= 0) sävelet[sävel] = max(sävelet[sävel], logaritmit[bini])
    }
    // Sävelalueen sävelet taitetaan kahteentoista sävelluokkaan.
    val kroma = FloatArray(12)
    for (sävel in asetukset.alinSävel..asetukset.ylinSävel) {
      kroma[sävel % 12] += sävelet[sävel]
    }
    // Defaults give (4096 − 1024)/2 = 1536, centring the short flux window inside the long one.
    val keski = (asetukset.ikkuna - asetukset.vuoikkuna) / 2
    val lyhyt = FloatArray(asetukset.vuoikkuna) { lähde[alku + keski + it] * vuoHann[it] }
    val vuoAmplitudit = amplitudit(lyhyt, vuoFft)
    val vuoLog = FloatArray(vuoAmplitudit.size) { ln1p(100 * vuoAmplitudit[it]) }
    // Flux sums only increases in log amplitude; the first frame has no predecessor and gets 0.
    val vuo = edellinen?.let { ed ->
      var summa = 0f
      for (i in vuoLog.indices) summa += max(0f, vuoLog[i] - ed[i])
      summa
    } ?: 0f
    edellinen = vuoLog
    val neliöt = ikkunoitu.fold(0f) { a, v -> a + v * v }
    // Time is the frame index times the hop interval: frame 10 at defaults is 10·512/22050 ≈ 0.23
    // s.
    return Kehys(kehyksiä * kehysväli, kroma.toList(), vuo, neliöt / ikkunoitu.size)
      .also { kehyksiä++ }
  }

  companion object {
    /** Yksipuolinen amplitudispektri: FFT:n itseisarvot skaalattuna 2/N. */
    internal fun amplitudit(signaali: FloatArray, fft: Fft): FloatArray {
      val itseisarvot = fft.vdspItseisarvot(signaali)
      val kerroin = 2f / signaali.size
      return FloatArray(itseisarvot.size) { kerroin * itseisarvot[it].toFloat() }
    }

    private fun hanning(n: Int) = FloatArray(n) { (0.5 * (1 - cos(2 * PI * it / n))).toFloat() }
  }
}
