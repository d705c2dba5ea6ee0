package com.jalvatro.figurenoter.sovellus.piirto

import com.jalvatro.figurenoter.ydin.A4
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kappalelaji
import com.jalvatro.figurenoter.ydin.Näkymä
import com.jalvatro.figurenoter.ydin.Sivuasettelu
import com.jalvatro.figurenoter.ydin.Sivutus
import com.jalvatro.figurenoter.ydin.osa
import com.jalvatro.figurenoter.ydin.raidanNimi
import com.jalvatro.figurenoter.ydin.raitoja
import com.jalvatro.figurenoter.ydin.stemma

object Tuloste {
    /** Sointulehti tulostetaan aina sointunäkymässä. */
    fun näkymä(kappale: Kappale, sisältö: Näkymä) =
        if (kappale.laji == Kappalelaji.sointulehti) Näkymä.soinnut else sisältö

    /** Kappaleen nimi, tai oletusotsikko jos nimi on tyhjä. */
    fun otsikko(kappale: Kappale, sanasto: Tulostetekstit) =
        kappale.nimi.ifEmpty { sanasto.oletusotsikko }

    /** Tulostesivut: valitut raidat omille sivuilleen alaotsikoineen, lopuksi
     * valinnainen koskettimistosivu. */
    fun sivut(
        kappale: Kappale,
        näkymä: Näkymä,
        koskettimistoOpaste: Boolean,
        tekstit: Nuottitekstit,
        raidat: Raitavalinta = Raitavalinta.kaikki,
        tahtejaRivilla: Int? = null,
        tasaisetRivit: Boolean = false,
    ): List<Tulostesivu> {
        // Raitavalinta on merkityksellinen vain monirataiselle kappaleelle.
        val valinta = if (kappale.raitoja > 1) raidat else Raitavalinta.kaikki
        // Each entry pairs the part to lay out with its subtitle; the whole piece gets a null
        // subtitle.
        val osat = when (valinta) {
            Raitavalinta.kaikki -> listOf(kappale to null)
            // One part per track, in track order, each subtitled with its track name.
            Raitavalinta.jokainen -> (0 until kappale.raitoja).map {
                kappale.stemma(it) to kappale.raidanNimi(it)
            }
            is Raitavalinta.yksi -> {
                val i = valinta.raita
                listOf(kappale.stemma(i) to kappale.raidanNimi(i))
            }
        }
        // Each part is paged on its own, so page numbers restart at 1 for every track: tracks of 3
        // and 2 pages are numbered 1–3 and 1–2.
        val nuotit = osat.flatMap { (osa, alaotsikko) ->
            val a = Sivuasettelu(osa, 680.0, näkymä, tekstit.mitoitus,
                tahtejaRivilla = tahtejaRivilla, tasaisetRivit = tasaisetRivit)
            val jako = sivujako(osa, a)
            jako.mapIndexed { n, rivit ->
                Tulostesivu.Nuottisivu(osa, a.osa(rivit), n == 0, n == jako.lastIndex,
                    n + 1, jako.size, alaotsikko)
            }
        }
        // The keyboard page is numbered 1 of 1, outside the music page count.
        return if (koskettimistoOpaste)
            nuotit + Tulostesivu.Koskettimistosivu(1, 1) else nuotit
    }

    /** Jakaa rivit A4-sivuille; otsikon ja lisäsäkeistöjen tila varataan jakoon. */
    fun sivujako(kappale: Kappale, asettelu: Sivuasettelu) =
        Sivutus.jaa(
            korkeudet = asettelu.rivit.map { (it.tahdit.firstOrNull()?.korkeus ?: 0.0) + 12.0 },
            riviraja = 730.85 / A4.mittakaava,
            otsikonVara = otsikonKorkeus / A4.mittakaava,
            sakeistoMit = kappale.lisäsäkeistöt.sumOf {
                // Each extra verse reserves 18 per non-empty line plus 12; four lines and one
                // blank line give 4 * 18 + 12 = 84 before scaling.
                it.lines().count { rivi -> rivi.isNotEmpty() } * 18.0 + 12
            } / A4.mittakaava,
        )

    /** Otsikkoalueen korkeus. */
    const val otsikonKorkeus = 72.0

    /** Alatunnisteen korkeus. */
    const val alatunnisteenKorkeus = 26.0
}
