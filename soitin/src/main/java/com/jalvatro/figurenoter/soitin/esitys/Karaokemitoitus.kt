package com.jalvatro.figurenoter.soitin.esitys

import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Leveys
import com.jalvatro.figurenoter.ydin.Mitat
import com.jalvatro.figurenoter.ydin.Näkymä
import com.jalvatro.figurenoter.ydin.Sivuasettelu
import kotlin.math.max
import kotlin.math.min

/**
 * Karaoken notaatiomittakaavan valinta ja sivun asettelun rakentaminen.
 * Puhtaita funktioita: sama syöte antaa aina saman mittakaavan ja asettelun.
 */
object Karaokemitoitus {

    /** Nuottirivin vaakamarginaali (px); [sisäleveys] vähentää sen kummaltakin puolelta. */
    const val sivumarginaali: Double = 32.0

    /** Mittakaavan alaraja. */
    const val pienin: Double = 0.6

    /** Mittakaavan yläraja. */
    const val suurin: Double = 5.0

    /** Kuinka suuren osan korkeudesta [mittakaava] käyttää. */
    const val korkeusosuus: Double = 0.85

    /**
     * Suurin mittakaava, jolla [kappale] mahtuu [koko]on. Korkeutta varataan kolmelle
     * nuottiriville ja pallopisteen kaarelle; leveydeksi sovitetaan leveimmän tahdin
     * leveys. [tasaisetRivit] (kun [tahtejaRivilla] > 1) mitoittaa sen sijaan tasaisen
     * asettelun 680 px levyisestä rivistä. Tulos rajataan välille [pienin]..[suurin].
     */
    fun mittakaava(
        koko: Koko, kappale: Kappale, näkymä: Näkymä,
        mitoitus: Leveys = Leveys(), tahtejaRivilla: Int? = null, tasaisetRivit: Boolean = false
    ): Double {
        // The uniform-row sizing applies only when more than one bar shares a row; a single bar
        // per row uses the free-layout path below.
        if (tasaisetRivit && tahtejaRivilla != null && tahtejaRivilla > 1) {
            val sivu = Sivuasettelu(kappale, 680.0, näkymä, mitoitus, tahtejaRivilla = tahtejaRivilla, tasaisetRivit = true)
            // Height comes from the first bar of the first row, or from the view's default bar
            // height if the layout has no bars.
            val s = sivu.rivit.firstOrNull()?.tahdit?.firstOrNull()?.korkeus ?: Mitat.tahtiKorkeus(näkymä)
            val perRivi = s + 12.0
            // Three rows, each with a 12 px gap, plus the ball arc must fit in 85% of the height.
            val y = (koko.korkeus * korkeusosuus) / ((3 * perRivi) + Pallopiste.kaarenKorkeus)
            val x = sisäleveys(koko) / 680.0
            return min(max(minOf(y, x), pienin), suurin)
        }
        val perRivi = Mitat.tahtiKorkeus(näkymä) + 12.0
        val y = (koko.korkeus * korkeusosuus) / ((3 * perRivi) + Pallopiste.kaarenKorkeus)
        // The very large width keeps the row width from limiting the layout, so the width comes
        // from the bars themselves.
        val vapaa = Sivuasettelu(kappale, 1_000_000.0, näkymä, mitoitus, tahtejaRivilla = tahtejaRivilla)
        // With no bars, a 170 px bar width is assumed.
        val levein = vapaa.tahdit.maxOfOrNull { it.leveys } ?: 170.0
        // A floor of 1 avoids division by zero; e.g. 800 px wide gives 736 inner, and a widest bar
        // of 368 gives 2.0.
        val x = sisäleveys(koko) / max(levein, 1.0)
        // The smaller ratio is used so that both dimensions fit; clamping to the lower bound can
        // still overflow.
        return min(max(min(y, x), pienin), suurin)
    }

    /** Nuottirivin käytettävissä oleva leveys: koko leveys ilman marginaaleja, vähintään 1. */
    fun sisäleveys(koko: Koko): Double = max(1.0, koko.leveys - 2 * sivumarginaali)

    /**
     * Sivun asettelu nuottirivin sisäleveydellä jaettuna [mittakaava]lla.
     */
    fun asettelu(
        koko: Koko, kappale: Kappale, näkymä: Näkymä,
        mittakaava: Double, mitoitus: Leveys = Leveys(),
        tahtejaRivilla: Int? = null, tasaisetRivit: Boolean = false
    ): Sivuasettelu =
        Sivuasettelu(kappale, sisäleveys(koko) / mittakaava, näkymä, mitoitus,
            tahtejaRivilla = tahtejaRivilla, tasaisetRivit = tasaisetRivit)
}
