/*
 * Lays a piece out in rows for a given width. It picks the effective view and reserves a name
 * column when extra tracks are shown. Either equal grid rows or width-measured rows decide the
 * unit width per bar and the split into rows. Each bar is then positioned with a running x and the
 * row's y through Tahtiasettelu.laske, and uncertain bars get an explanation. Two extension
 * properties give bar indents.
 */
package com.jalvatro.figurenoter.ydin

import kotlin.math.max

/**
 * Kappaleen asettelu riveiksi annetulle leveydelle: tahdit jaetaan riveille ja
 * jokaiselle tahdille lasketaan paikka ja koko.
 */
fun Sivuasettelu(
    kappale: Kappale,
    leveys: Double,
    näkymä: Näkymä = Näkymä.melodia,
    mitoitus: Leveys = Leveys(),
    melodiaSointulehteen: Boolean = false,
    tahtejaRivilla: Int? = null,
    tasaisetRivit: Boolean = false,
): Sivuasettelu {
    // A chord sheet shows chords only unless melodiaSointulehteen is set.
    val todellinen =
        if (kappale.laji == Kappalelaji.sointulehti && !melodiaSointulehteen) Näkymä.soinnut
        else näkymä
    // Extra tracks, and with them the 64-point name column, appear only when the melody is shown.
    val lisäraitoja = if (todellinen.näytäMelodia) kappale.raitoja - 1 else 0
    val nimilaita = if (lisäraitoja > 0) 64.0 else 0.0
    val käytettävä = leveys - nimilaita
    val mitattu: Leveys
    val yksiköt: List<Double>
    val tavuleveydet: List<List<Double>>
    val rivijako: List<List<Int>>
    val ruutu: Double?  // vain tasaisissa riveissä
    val tekstirivejä: Int  // vain kiinteäruudukossa
    val tahtimäärä: Tahtimäärä?
    var ylileveät: List<List<Int>>
    // Equal rows need both the flag and more than one bar per row; otherwise bars are measured.
    if (tasaisetRivit && tahtejaRivilla != null && tahtejaRivilla > 1) {
        // Tasaiset rivit: jokaisella rivillä sama määrä samanlevyisiä tahtiruutuja.
        mitattu = mitoitus
        // A bar's size is the longer of its actual and expected length.
        val koot = kappale.tahdit.indices.map { max(kappale.tahdit[it].pituus, kappale.odotettuKesto(it)) }
        val määrä =
            Rivitys.tasamittainenMäärä(kappale.tahdit, koot, tahtejaRivilla, 680.0 - nimilaita, todellinen.näytäMelodia)
        // Each bar gets an equal cell; for example, 595 usable with 4 bars gives 148.75.
        val solu = käytettävä / määrä.tahtejaRivilla
        yksiköt = kappale.tahdit.indices.map {
            Rivitys.ruudunYksikkö(kappale.tahdit[it], koot[it], solu)
        }
        tavuleveydet = kappale.tahdit.map { emptyList() }  // tasaisissa riveissä tavuja ei mitoiteta
        rivijako = Rivitys.jaaJaksoihin(kappale.tahdit, määrä.tahtejaRivilla)
        ruutu = solu
        // Eniten tekstirivejä tarvitseva tahti määrää kaikkien tahtien korkeuden.
        tekstirivejä = kappale.tahdit.indices.maxOfOrNull {
            Tahtiasettelu.tekstirivejä(kappale.tahdit[it], solu, yksiköt[it], !todellinen.näytäMelodia, mitattu)
        } ?: 1
        tahtimäärä = määrä
        ylileveät = emptyList()
    } else {
        // Muuten rivit jaetaan tahtien mitattujen leveyksien mukaan.
        val sovitus = Rivitavoite.sovita(kappale, tahtejaRivilla, mitoitus, 680.0 - nimilaita)
        // Later bar layout uses the fitted measurements, not the caller's mitoitus.
        mitattu = sovitus.mitoitus
        tavuleveydet = mitattu.tavuleveydet(kappale)
        yksiköt = Rivitys.sovitaYksiköt(
            kappale.tahdit, sovitus.yksiköt, mitattu.vähimmäisYksiköt(kappale), käytettävä, tavuleveydet,
        )
        rivijako = Rivitys.jaaRiveihin(kappale.tahdit, käytettävä, yksiköt, tavuleveydet)
        ruutu = null
        tekstirivejä = 1
        tahtimäärä = null
        ylileveät = Rivitys.ylileveätRivit(kappale.tahdit, käytettävä, yksiköt, tavuleveydet)
    }
    // One text row applies outside the grid; in the grid, the tallest bar sets every bar's height.
    val tahtiKorkeus = Mitat.tahtiKorkeus(todellinen, lisäraitoja, tekstirivejä)
    // Rows are spaced with a 12-point gap.
    val rivinKorkeus = tahtiKorkeus + 12.0

    // Epävarmoiksi merkitään virheelliset tahdit (paitsi keskeneräiset), virheelliset
    // kertaukset ja kappaleeseen kirjatut epävarmuudet. Tahtinumerot alkavat ykkösestä.
    val kesken = kappale.tahdit.indices.filter { kappale.onKeskeneräinen(it) }.map { it + 1 }.toSet()
    val epävarmat = (kappale.validoiTahdit().mapNotNull { it.tahti }.toSet() - kesken) +
        kappale.validoiKertaukset().mapNotNull { it.tahti } +
        kappale.epävarmuudet.mapNotNull { it.tahti }

    // y grows by one row height per row, while x starts after the name column and advances by each
    // finished bar's width.
    val rivit = rivijako.mapIndexed { i, tahtiIndeksit ->
        val y = i * rivinKorkeus
        var x = nimilaita
        val asettelut = tahtiIndeksit.map { j ->
            val asettelu = Tahtiasettelu.laske(
                indeksi = j, tahti = kappale.tahdit[j], x = x, y = y, yksikkö = yksiköt[j],
                tavuleveydet = tavuleveydet[j], korkeus = tahtiKorkeus, lisäraitoja = lisäraitoja,
                näkymä = todellinen, epävarma = (j + 1) in epävarmat, mitoitus = mitattu,
                edellinen = if (j > 0) kappale.tahdit[j - 1] else null,
                seuraava = if (j + 1 < kappale.tahdit.size) kappale.tahdit[j + 1] else null,
                ruutu = ruutu, tekstirivejä = tekstirivejä,
            )
            // Epävarmalle tahdille liitetään selitys.
            val valmis =
                if (asettelu.epävarma) asettelu.copy(kestoselitys = kappale.kestoselitys(j))
                else asettelu
            x += valmis.leveys
            valmis
        }
        Riviasettelu(y, asettelut)
    }
    // Tyhjäkin sivu on vähintään yhden rivin korkuinen.
    val korkeus = maxOf(rivinKorkeus * rivit.size, rivinKorkeus) - 12.0
    val nimet = (0 until kappale.raitoja).map { kappale.raidanNimi(it) }
    return Sivuasettelu(
        leveys, korkeus, todellinen, rivit, ylileveät, nimilaita, nimet, mitattu.tavuKoko,
        tahtimäärä, tekstirivejä,
    )
}

/** Tahdin alun sisennys; kertauksen alku tai maali vie lisätilaa. */
val Tahti.alkusisennys: Double
    get() = 6.0 + (if (kertausAlkaa != true && maali == null) 0.0 else 8.0)

/**
 * Six points, plus 8 more when a repeat ends at this bar.
 */
val Tahti.loppusisennys: Double
    get() = 6.0 + (if (kertausLoppuu != null) 8.0 else 0.0)
