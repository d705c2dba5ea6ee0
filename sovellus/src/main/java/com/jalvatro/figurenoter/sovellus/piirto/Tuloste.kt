/*
 * Builds and draws the printed A4 pages of a song. Tuloste.sivut picks the tracks to print and
 * lays each one out at width 680. It splits the rows into pages with sivujako and returns notation
 * pages, optionally followed by a keyboard guide page. piirräTulostesivu paints one page in this
 * order: paper, page content, footer. Positions are page points, while layout values are
 * multiplied by A4.mittakaava when drawn. Localized strings are collected in composition by
 * rememberTulostetekstit and passed in as plain values.
 */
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
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import com.jalvatro.figurenoter.sovellus.käännä
import com.jalvatro.figurenoter.sovellus.onEnglanniksi
import com.jalvatro.figurenoter.sovellus.editori.piirräKoskettimisto
import com.jalvatro.figurenoter.ydin.Muoto
import com.jalvatro.figurenoter.ydin.Oktaavi
import com.jalvatro.figurenoter.ydin.Sävelnimi
import com.jalvatro.figurenoter.ydin.muoto
import com.jalvatro.figurenoter.ydin.nimi
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.figurenotes_credits
import lanrotix.sovellus.generated.resources.keyboard_guide
import lanrotix.sovellus.generated.resources.keyboard_guide_hint
import lanrotix.sovellus.generated.resources.octave_great
import lanrotix.sovellus.generated.resources.octave_one_line
import lanrotix.sovellus.generated.resources.octave_small
import lanrotix.sovellus.generated.resources.octave_three_line
import lanrotix.sovellus.generated.resources.octave_two_line
import lanrotix.sovellus.generated.resources.print_untitled
import lanrotix.sovellus.generated.resources.untitled_song
import org.jetbrains.compose.resources.stringResource

/**
 * Splits a song into the page list; the height constants below feed the row reservation in
 * sivujako.
 */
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
        // Each pair is a part to print and its subtitle. kaikki gives the whole song with a null
        // subtitle, so no subtitle is drawn. jokainen gives one pair per track index, so three
        // tracks give three parts. yksi gives only the chosen track.
        val osat = when (valinta) {
            Raitavalinta.kaikki -> listOf(kappale to null)
            Raitavalinta.jokainen -> (0 until kappale.raitoja).map {
                kappale.stemma(it) to kappale.raidanNimi(it)
            }
            is Raitavalinta.yksi -> {
                val i = valinta.raita
                listOf(kappale.stemma(i) to kappale.raidanNimi(i))
            }
        }
        // Each part is laid out and split on its own, so page numbering restarts per part: a part
        // split into three pages yields 1/3, 2/3 and 3/3, with ensimmäinen only on the first and
        // viimeinen only on the last.
        val nuotit = osat.flatMap { (osa, alaotsikko) ->
            val a = Sivuasettelu(osa, 680.0, näkymä, tekstit.mitoitus,
                tahtejaRivilla = tahtejaRivilla, tasaisetRivit = tasaisetRivit)
            val jako = sivujako(osa, a)
            jako.mapIndexed { n, rivit ->
                Tulostesivu.Nuottisivu(osa, a.osa(rivit), n == 0, n == jako.lastIndex,
                    n + 1, jako.size, alaotsikko)
            }
        }
        // The keyboard guide is appended after all notation pages and is always numbered 1/1,
        // whatever the notation page count.
        return if (koskettimistoOpaste)
            nuotit + Tulostesivu.Koskettimistosivu(1, 1) else nuotit
    }

    /** Jakaa rivit A4-sivuille; otsikon ja lisäsäkeistöjen tila varataan jakoon. */
    fun sivujako(kappale: Kappale, asettelu: Sivuasettelu) =
        Sivutus.jaa(
            rivienKorkeudet = asettelu.rivit.map { (it.tahdit.firstOrNull()?.korkeus ?: 0.0) + 12.0 },
            tila = 730.85 / A4.mittakaava,
            otsikko = otsikonKorkeus / A4.mittakaava,
            loppuosa = kappale.lisäsäkeistöt.sumOf {
                // A row reserves its first measure's height plus 12, or just 12 when the row has
                // no measures. Each extra verse reserves 18 per non-empty line plus 12, so a verse
                // with three text lines and one blank line reserves 66. Like tila and otsikko,
                // this is divided by A4.mittakaava to turn page points into layout units.
                it.lines().count { rivi -> rivi.isNotEmpty() } * 18.0 + 12
            } / A4.mittakaava,
        )

    /** Otsikkoalueen korkeus. */
    const val otsikonKorkeus = 72.0

    /** Alatunnisteen korkeus. */
    const val alatunnisteenKorkeus = 26.0
}

/** A4-sivun koko pisteinä. */
val a4Koko = Size(A4.leveys.toFloat(), A4.korkeus.toFloat())

/**
 * Page-point values shared by the drawing functions; sisäleveys is the text wrapping width and the
 * right edge for the page number.
 */
private val marginaali = A4.marginaali.toFloat()
private val sisäleveys = 510.24f

/**
 * stringResource works only in composition, so the strings are resolved here. They are handed to
 * the DrawScope functions as a Tulostetekstit value.
 */
@Composable
fun rememberTulostetekstit(): Tulostetekstit {
    val nimetön = stringResource(Res.string.untitled_song)
    val nimetönTuloste = stringResource(Res.string.print_untitled)
    val tekijätiedot = stringResource(Res.string.figurenotes_credits)
    val opaste = stringResource(Res.string.keyboard_guide)
    val opasteohje = stringResource(Res.string.keyboard_guide_hint)
    // The keyboard page looks up each Oktaavi here and uses empty text for any octave without an
    // entry.
    val oktaavit = mapOf(
        Oktaavi.iso to stringResource(Res.string.octave_great),
        Oktaavi.pieni to stringResource(Res.string.octave_small),
        Oktaavi.yksiviivainen to stringResource(Res.string.octave_one_line),
        Oktaavi.kaksiviivainen to stringResource(Res.string.octave_two_line),
        Oktaavi.kolmiviivainen to stringResource(Res.string.octave_three_line)
    )
    val muodot = Muoto.entries.associateWith { käännä(it.nimi) }
    val onEnglanniksi = onEnglanniksi()
    return Tulostetekstit(
        nimetön,
        nimetönTuloste,
        tekijätiedot,
        opaste,
        opasteohje,
        oktaavit,
        muodot,
        onEnglanniksi
    )
}

/**
 * The background is drawn first so everything after lands on top of it, and the footer goes last
 * on every page type.
 */
fun DrawScope.piirräTulostesivu(
    sivu: Tulostesivu,
    tekstit: Nuottitekstit,
    sanasto: Tulostetekstit,
    tyyli: Nuottityyli = Nuottityyli.vapaa
) {
    drawRect(Paperi.tausta, size = a4Koko)
    when (sivu) {
        is Tulostesivu.Nuottisivu -> piirräNuottisivu(sivu, tekstit, sanasto, tyyli)
        is Tulostesivu.Koskettimistosivu -> piirräKoskettimistosivu(tekstit, sanasto)
    }
    piirräAlatunniste(sivu.sivunumero, sivu.sivuja, tekstit, sanasto)
}

/**
 * All text uses the paper text colour; alfa dims secondary lines such as the author row and
 * footer.
 */
private fun DrawScope.teksti(asettelu: TextLayoutResult, x: Float, y: Float, alfa: Float = 1f) {
    drawText(asettelu, Paperi.teksti.copy(alpha = alfa), Offset(x, y))
}

private fun DrawScope.piirräNuottisivu(
    sivu: Tulostesivu.Nuottisivu,
    tekstit: Nuottitekstit,
    sanasto: Tulostetekstit,
    tyyli: Nuottityyli
) {
    val kappale = sivu.kappale
    // y is the vertical cursor in page points and only moves down as blocks are drawn.
    var y = marginaali

    // Otsikko, tekijä ja alaotsikko vain kappaleen ensimmäiselle sivulle
    if (sivu.ensimmäinen) {
        // An empty song name falls back to sanasto.nimetön here, not to the oletusotsikko used by
        // Tuloste.otsikko.
        val nimi = kappale.nimi.ifEmpty { sanasto.nimetön }
        val nimiAsettelu = tekstit.asettele(nimi, 24.0, leveys = sisäleveys)
        teksti(nimiAsettelu, marginaali, y)
        var alla = y + nimiAsettelu.size.height
        // When tekijärivi returns null, no author line is drawn and no space is taken.
        sanasto.tekijärivi(kappale)?.let { tekijä ->
            val asettelu = tekstit.asettele(tekijä, 12.0, kursiivi = true, leveys = sisäleveys)
            teksti(asettelu, marginaali, alla + 4, alfa = 0.7f)
            alla += 4 + asettelu.size.height
        }
        // A null or empty subtitle is skipped, and the track name shown goes through
        // sanasto.raidanNimi.
        sivu.alaotsikko?.takeIf { it.isNotEmpty() }?.let { alaotsikko ->
            val asettelu = tekstit.asettele(sanasto.raidanNimi(alaotsikko), 12.0, lihava = true, leveys = sisäleveys)
            teksti(asettelu, marginaali, alla + 4)
            alla += 4 + asettelu.size.height
        }
        // The heading block advances y by at least 72 points, or further when the measured heights
        // of the title, author and subtitle need more.
        y = maxOf(y + Tuloste.otsikonKorkeus.toFloat(), alla + 4)
    }

    // Asettelun mitat muunnetaan sivun pisteiksi mittakaavalla
    val m = A4.mittakaava.toFloat()
    // Inside these blocks, origin is the margin at the current y and units are layout units, so
    // measure positions are used without conversion.
    translate(marginaali, y) {
        scale(m, Offset.Zero) {
            val asettelu = sivu.asettelu
            // Raitojen nimilaput, jos asettelussa on niille laita
            if (asettelu.nimilaita > 0.0) {
                val nimet = asettelu.raitojenNimet.map { sanasto.raidanNimi(it) }
                piirräNimilaput(asettelu.rivit, nimilaput(nimet, asettelu.nimilaita, tekstit))
            }

            for (tahti in sivu.asettelu.tahdit) {
                // Measures are drawn by shifting the transform by the measure offset. The finally
                // block undoes the shift even if piirräTahti throws, so the outer scale and
                // translate unwind correctly. soi=false and a null soivaPaikka draw no playback
                // highlight.
                drawContext.transform.translate(tahti.x.toFloat(), tahti.y.toFloat())
                try {
                    piirräTahti(tahti, soi = false, soivaPaikka = null, tekstit = tekstit, tavuKoko = asettelu.tavuKoko, tyyli = tyyli)
                } finally {
                    drawContext.transform.translate(-tahti.x.toFloat(), -tahti.y.toFloat())
                }
            }
        }
    }
    // The layout height is converted back to points so the verses start below the notation.
    y += (sivu.asettelu.korkeus * m).toFloat()

    // Lisäsäkeistöt viimeisen sivun nuottien alle
    if (sivu.viimeinen && kappale.lisäsäkeistöt.isNotEmpty()) {
        // The 18-point gap and 12 points after each verse follow the spacing that sivujako
        // reserves for extra verses.
        y += 18
        for (säkeistö in kappale.lisäsäkeistöt) {
            val asettelu = tekstit.asettele(säkeistö, 12.0, leveys = sisäleveys)
            teksti(asettelu, marginaali, y)
            y += asettelu.size.height + 12
        }
    }
}

private fun DrawScope.piirräAlatunniste(sivunumero: Int, sivuja: Int, tekstit: Nuottitekstit, sanasto: Tulostetekstit) {
    // The credits sit bottom-left above this baseline. The page number, such as "2/3", is
    // right-aligned to the text edge and drawn only when the part has more than one page, so the
    // 1/1 keyboard page shows none.
    val alareuna = 799.37f
    val tekijät = tekstit.asettele(sanasto.tekijätiedot, 7.5)
    teksti(tekijät, marginaali, alareuna - tekijät.size.height, alfa = 0.6f)
    if (sivuja > 1) {
        val numero = tekstit.asettele("$sivunumero/$sivuja", 7.5)
        teksti(numero, marginaali + sisäleveys - numero.size.width, alareuna - numero.size.height, alfa = 0.6f)
    }
}

/**
 * Oma sivu koskettimistokirjoituksen opasteelle: koskettimistot ja oktaavien symbolit nimineen.
 */
private fun DrawScope.piirräKoskettimistosivu(tekstit: Nuottitekstit, sanasto: Tulostetekstit) {
    // Cursor in page points; each block adds its height plus a 22-point gap.
    var y = marginaali
    val otsikko = tekstit.asettele(sanasto.opaste, 24.0, leveys = sisäleveys)
    teksti(otsikko, marginaali, y)
    y += otsikko.size.height + 22f

    val ohje = tekstit.asettele(sanasto.opasteohje, 12.0, leveys = sisäleveys)
    teksti(ohje, marginaali, y)
    y += ohje.size.height + 22f

    // Koskettimisto kahdessa osassa: iso–yksiviivainen ja kaksi–kolmiviivainen oktaavi
    val snippi = 130f
    // The first strip holds three octaves across the full text width; the second holds two octaves
    // in two-thirds of that width.
    alueella(marginaali, y, Size(sisäleveys, snippi)) { piirräKoskettimisto(listOf(Oktaavi.iso, Oktaavi.pieni, Oktaavi.yksiviivainen)) }
    y += snippi + 22f
    alueella(marginaali, y, Size(sisäleveys * 2 / 3, snippi)) { piirräKoskettimisto(listOf(Oktaavi.kaksiviivainen, Oktaavi.kolmiviivainen)) }
    y += snippi + 22f

    // Oktaavien symbolit ja nimet
    val symboli = 18f
    // One row per octave: the shape is drawn in note c's colour, and the label "shape name: octave
    // name" is centred on it. A row advances by the taller of symbol and text, plus 8.
    for (oktaavi in Oktaavi.entries) {
        val nimi = sanasto.oktaavit[oktaavi].orEmpty()
        val muoto = oktaavi.muoto
        val keski = Offset(marginaali + symboli / 2, y + symboli / 2)
        val koko = symboli * 0.9f
        piirräMuoto(muoto, muotopolku(muoto, keski, koko), Sävelnimi.c.color, koko, symboli * 0.18f)
        val muodonNimi = sanasto.muodot[muoto].orEmpty()
        val selitys = tekstit.asettele("$muodonNimi: $nimi", 12.0)
        teksti(selitys, marginaali + symboli + 10, y + symboli / 2 - selitys.size.height / 2)
        y += kotlin.math.max(symboli, selitys.size.height.toFloat()) + 8
    }
}

/** Piirtää annettuun sivun alueeseen; alue rajataan insetillä ja palautetaan lopuksi. */
private fun DrawScope.alueella(x: Float, y: Float, alue: Size, piirto: DrawScope.() -> Unit) {
    // Right and bottom insets are the page size minus the area's far edges, so the inset leaves a
    // drawing area of exactly alue at (x, y). The finally block applies the negated insets to
    // restore the transform.
    val oikea = a4Koko.width - x - alue.width
    val ali = a4Koko.height - y - alue.height
    drawContext.transform.inset(x, y, oikea, ali)
    try {
        piirto()
    } finally {
        drawContext.transform.inset(-x, -y, -oikea, -ali)
    }
}
