/*
 * Draws a page layout of figure notation on a Compose Canvas, working in page units that are
 * scaled to pixels once at the top. Nuotit picks the visible rows, sizes the canvas from them,
 * caches the measured track-name labels and then moves the canvas origin to each bar before
 * calling piirräTahti. piirräTahti draws in bar-local coordinates: background, the
 * playing-position highlight, note lanes through piirräKaista, syllables, chord boxes and repeat
 * marks, in that order, so later items cover earlier ones. soivanKorostukset, nuottilaatikko and
 * kuvaus are pure helpers that return geometry or text without drawing.
 */
package com.jalvatro.figurenoter.sovellus.piirto

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.dp

import com.jalvatro.figurenoter.sovellus.Asetukset
import com.jalvatro.figurenoter.sovellus.käännäRaidanNimi
import com.jalvatro.figurenoter.ydin.Muoto
import com.jalvatro.figurenoter.ydin.Poikkeussävel
import com.jalvatro.figurenoter.ydin.Riviasettelu
import com.jalvatro.figurenoter.ydin.Sivuasettelu
import com.jalvatro.figurenoter.ydin.Sointu
import com.jalvatro.figurenoter.ydin.Sävel
import com.jalvatro.figurenoter.ydin.Sävelkirjaimet
import com.jalvatro.figurenoter.ydin.Tahtiasettelu
import com.jalvatro.figurenoter.ydin.Tauko
import com.jalvatro.figurenoter.ydin.Tekstityyli
import com.jalvatro.figurenoter.ydin.lisäsävelet
import com.jalvatro.figurenoter.ydin.merkittävätPoikkeussävelet
import com.jalvatro.figurenoter.ydin.näyttönimi

/**
 * Piirtää sivuasettelun [Sivuasettelu] nuotit.
 *
 * [rivit] rajaa piirrettävät rivit ja tekee kuvan korkeuden niiden mukaan.
 */
@Composable
fun Nuotit(asettelu: Sivuasettelu, tekstit: Nuottitekstit, mittakaava: Float = 1f,
           soivaTahti: Int? = null, soivaPaikka: SoivaPaikka? = null,
           rivit: IntRange? = null, modifier: Modifier = Modifier,
           tyyli: Nuottityyli? = null) {
  val nuottityyli = tyyli ?: Asetukset.nuottityyli
  // Requested rows are clamped to existing indices before slicing, so rivit 3..10 on a five-row
  // page shows rows 3..4. A page with no rows keeps its empty row list.
  val näkyvätRivit = if (rivit != null && asettelu.rivit.isNotEmpty()) {
    asettelu.rivit.slice(rivit.coerceIn(asettelu.rivit.indices))
  } else asettelu.rivit
  val tahdit = näkyvätRivit.flatMap { it.tahdit }
  // The top is taken from the first visible row, after the requested rows are clamped.
  val yläreuna = rivit?.let { näkyvätRivit.firstOrNull()?.y } ?: 0.0
  // Without rivit the full page height is used. Otherwise the height runs from the first visible
  // row's top to the lowest bar bottom, for example 340 − 100 = 240 units. With no bars it is 0.
  val korkeus = if (rivit == null) asettelu.korkeus
                else tahdit.maxOfOrNull { it.y + it.korkeus }?.let { it - yläreuna } ?: 0.0
  // The canvas size is given in dp, so drawing has to multiply by the density to fill it in
  // pixels.
  val dp = LocalDensity.current.density

  // Nimilaput mitataan uudelleen vain nimien, nimilaidan tai tekstien muuttuessa
  val nimet = asettelu.raitojenNimet.map { käännäRaidanNimi(it) }
  val nimilaita = asettelu.nimilaita
  // nimilaput returns an empty list when the name margin is not positive, so nothing is measured
  // in that case.
  val nimilaput = remember(nimet, nimilaita, tekstit) { nimilaput(nimet, nimilaita, tekstit) }

  // Piirretään sivun koordinaateissa ja skaalataan mittakaavalla ja näytön tiheydellä
  Canvas(
    modifier = modifier.size((asettelu.leveys * mittakaava).dp, (korkeus * mittakaava).dp),
  ) {
    // One page unit becomes mittakaava × density pixels. For example, 1.5 × 2 gives 3 px, which
    // matches the dp size given to the canvas.
    val skaala = mittakaava * dp
    // Scaling about the origin keeps every later translate and coordinate in page units.
    withTransform({ scale(skaala, skaala, Offset.Zero) }) {
      // Näkyvien rivien yläreuna kuvan yläreunaan
      translate(top = -yläreuna.toFloat()) {
        // Labels are drawn at page x 0 inside the row translation, but outside any per-bar
        // translation.
        if (asettelu.nimilaita > 0) piirräNimilaput(näkyvätRivit, nimilaput)
        tahdit.forEach { tahti ->
          translate(left = tahti.x.toFloat(), top = tahti.y.toFloat()) {
            // The playing bar is matched on numero, while soivaPaikka is matched inside
            // piirräTahti on the bar's indeksi.
            piirräTahti(tahti, soi = soivaTahti == tahti.numero, soivaPaikka = soivaPaikka,
              tekstit = tekstit, tavuKoko = asettelu.tavuKoko, tyyli = nuottityyli)
          }
        }
      }
    }
  }
}

/**
 * Labels use text size 10 and wrap 6 units narrower than the margin, so an 80-unit margin gives
 * 74.
 */
fun nimilaput(nimet: List<String>, nimilaita: Double, tekstit: Nuottitekstit): List<TextLayoutResult> =
  if (nimilaita <= 0) emptyList()
  else nimet.map { tekstit.asettele(it, 10.0, leveys = (nimilaita - 6).toFloat()) }

/** Raitojen nimet rivin vasempaan laitaan, kunkin rivin ensimmäisen tahdin kaistojen kohdalle. */
fun DrawScope.piirräNimilaput(rivit: List<Riviasettelu>, nimilaput: List<TextLayoutResult>) {
  // Rows without bars get no labels. Only the first bar's lanes decide where each name sits.
  rivit.forEach { rivi ->
    val ensimmäinen = rivi.tahdit.firstOrNull() ?: return@forEach
    // Lane 0, when present, comes before the extra lanes. Each lane's raita indexes the label
    // list, and lanes with no matching label are skipped.
    val kaistat = listOfNotNull(ensimmäinen.kaista(0)) + ensimmäinen.lisäkaistat
    kaistat.forEach { kaista ->
      val nimi = nimilaput.getOrNull(kaista.raita) ?: return@forEach
      drawText(nimi, color = Paperi.teksti, topLeft = Offset(0f, (ensimmäinen.y + kaista.y).toFloat()))
    }
  }
}

/**
 * Both ends are clamped separately, so -2..1 within 0..4 becomes 0..1, and 7..9 becomes 4..4,
 * which still shows the last row. Empty bounds give an empty range.
 */
private fun IntRange.coerceIn(rajat: IntRange): IntRange =
  if (rajat.isEmpty()) IntRange.EMPTY
  else IntRange(first.coerceIn(rajat), last.coerceIn(rajat))

/**
 * Draws one bar with its origin at the bar's top-left corner. The caller must already have
 * translated the canvas there.
 */
fun DrawScope.piirräTahti(tahti: Tahtiasettelu, soi: Boolean, soivaPaikka: SoivaPaikka?,
                          tekstit: Nuottitekstit, tavuKoko: Double = 13.0,
                          tyyli: Nuottityyli = Nuottityyli.vapaa) {
  val leveys = tahti.leveys.toFloat()
  val korkeus = tahti.korkeus.toFloat()

  // Tausta ja reuna
  drawRect(color = if (soi) Paperi.soi else if (tahti.epävarma) Paperi.epävarma else Paperi.tausta,
    size = Size(leveys, korkeus))
  // The border is 2 units wide while the bar is playing, otherwise 1.
  drawRect(color = if (soi) Paperi.soiReuna else Paperi.ääriviiva, size = Size(leveys, korkeus),
    style = Stroke(width = (1.0 * if (soi) 2 else 1).toFloat()))

  // The index is kept only when the playing position lies in this bar. Null turns off every
  // per-event highlight below.
  val soivaIndeksi = soivaPaikka?.takeIf { it.tahti == tahti.indeksi }?.indeksi

  // Korostus soivan paikan alle
  soivanKorostukset(tahti, soivaIndeksi).forEach { alue ->
    drawRoundRect(color = Paperi.soiReuna.copy(alpha = 0.16f), topLeft = alue.topLeft,
      size = alue.size, cornerRadius = CornerRadius(6f))
  }

  // Sävelraita ja lisäkaistat
  tahti.sävelraitaY?.let { raitaY ->
    piirräKaista(tahti.paikat, raitaY.toFloat(), tyyli, soi, soivaIndeksi)
  }
  // Each extra lane gets a faint full-width separator line. It is passed null as the playing
  // index, so only the main lane highlights the playing box.
  tahti.lisäkaistat.forEach { kaista ->
    drawLine(color = Paperi.ääriviiva.copy(alpha = 0.35f), start = Offset(0f, kaista.y.toFloat()),
      end = Offset(leveys, kaista.y.toFloat()), strokeWidth = 0.5f)
    piirräKaista(kaista.paikat, kaista.y.toFloat(), tyyli, soi, null)
  }

  // Tavut: tekstipaloina, jos niitä on, muuten paikkojen tavuriveinä
  if (tahti.tekstipalat.isNotEmpty()) {
    // Text pieces carry their own x and row. Each piece is centred vertically on its row's middle,
    // tavuraitaY + 22 × (row + 0.5), which is +11 for row 0 and +33 for row 1.
    tahti.tekstipalat.forEach { pala ->
      val soiva = soivaIndeksi == pala.tapahtuma
      // Text pieces use the page's syllable size, while the per-place branch below uses each
      // place's own tavuKoko.
      val asettelu = tekstit.asettele(pala.teksti, Tekstityyli.tavu, koko = tavuKoko)
      drawText(asettelu, color = if (soiva) Paperi.soiReuna else Paperi.teksti,
        topLeft = Offset(pala.x.toFloat(), tavuY(tahti, pala.rivi) - asettelu.size.height / 2f))
    }
  } else tahti.paikat.forEach { paikka ->
    if (paikka.tavurivit.isNotEmpty()) {
      val soiva = soivaIndeksi == paikka.indeksi
      // Each syllable row is centred horizontally on the middle of its place.
      paikka.tavurivit.forEachIndexed { rivi, teksti ->
        piirräKeskitetty(tekstit.asettele(teksti, Tekstityyli.tavu, soiva, paikka.tavuKoko),
          Offset((paikka.x + paikka.leveys / 2).toFloat(), tavuY(tahti, rivi)),
          if (soiva) Paperi.soiReuna else Paperi.teksti)
      }
      // Jatkuvan tavun perään väliviiva
      if (paikka.tapahtuma.tavuJatkuu) {
        // The hyphen is centred on the place's right edge, on its last syllable row.
        piirräKeskitetty(tekstit.asettele("-", Tekstityyli.tavu, koko = tavuKoko),
          Offset((paikka.x + paikka.leveys).toFloat(), tavuY(tahti, paikka.tavurivit.size - 1)),
          Paperi.teksti)
      }
    }
  }

  // Chord boxes sit in a 24-unit chord strip, inset 3 at top and bottom, which makes them 18 units
  // tall.
  tahti.soinnut.forEach { sointu ->
    piirräSointulaatikko(sointu.sointu, Rect(sointu.x.toFloat(), (tahti.sointuraitaY + 3).toFloat(),
      (sointu.x + sointu.leveys).toFloat(), (tahti.sointuraitaY + 24.0 - 3).toFloat()),
      sointu.nimenLeveys.toFloat(), tekstit)
  }

  // Repeat marks come last, so they are drawn over the lanes and chords.
  piirräKertausmerkit(tahti, tekstit)
}

/**
 * Soivan tapahtuman korostusalueet tahdin sisällä: tekstipalojen kohdalla soivan tapahtuman
 * palat, muuten soivan paikan koko korkeus.
 */
fun soivanKorostukset(tahti: Tahtiasettelu, soivaIndeksi: Int?): List<Rect> {
  // No playing index means no highlight areas.
  if (soivaIndeksi == null) return emptyList()
  val j = soivaIndeksi
  // When a bar has text pieces, one rectangle is returned for each piece of the playing event.
  // Otherwise a single rectangle covers the playing place.
  return if (tahti.tekstipalat.isNotEmpty())
    tahti.tekstipalat.filter { it.tapahtuma == j }.map { pala ->
      val y = tahti.tavuraitaY + 22.0 * pala.rivi
      Rect((pala.x - 2).toFloat(), y.toFloat(),
        (pala.x - 2 + pala.leveys + 4).toFloat(), (y + 22.0).toFloat())
    }
  else tahti.paikat.getOrNull(j)?.let { paikka ->
    listOf(Rect((paikka.x - 2).toFloat(), 3f, (paikka.x - 2 + paikka.leveys).toFloat(),
      (tahti.korkeus - 3).toFloat()))
  } ?: emptyList()
}

/** Kertausmerkit: paksu ja ohut viiva sekä kaksi pistettä tahdin alkuun tai loppuun; lisäksi maalit. */
private fun DrawScope.piirräKertausmerkit(tahti: Tahtiasettelu, tekstit: Nuottitekstit) {
  val korkeus = tahti.korkeus.toFloat()
  val keski = korkeus / 2f

  // The start mark has a 3-wide thick bar at 0, a thin line at 4.5 and dots at 9.5, mirroring the
  // end mark.
  if (tahti.kertausAlkaa) piirräKertausmerkitMerkki(korkeus, keski, 0f, 4.5f, 9.5f)

  tahti.kertausLoppuu?.let { kerrat ->
    val oikea = tahti.leveys.toFloat()
    // The thick bar starts 3 in from the right edge, so it ends flush with the edge. The thin line
    // and dots step further inward.
    piirräKertausmerkitMerkki(korkeus, keski, oikea - 3f, oikea - 5.5f, oikea - 9.5f)
    // Toistomäärä näytetään vain, kun kertoja on yli kaksi
    if (kerrat > 2) piirräKeskitetty(tekstit.asettele("$kerrat×", 10.0, lihava = true),
      Offset(oikea - 12f, keski + 16f), Paperi.teksti)
  }

  // Maali: vaakaviiva tahdin yläreunaan, koukku alkavan maalin alkuun ja päättyvän kertauksen loppuun
  tahti.maali?.let { maali ->
    val y = 1.5f
    // The hook drops 10 units down from the top line.
    val koukku = 10f
    // A starting ending is inset 2 from the left, and a finishing one 2 from the right. Otherwise
    // the line runs to the bar edge, so it joins up across bars.
    val alkuX = if (tahti.maaliAlkaa) 2f else 0f
    val loppuX = if (tahti.maaliLoppuu) tahti.leveys.toFloat() - 2 else tahti.leveys.toFloat()
    val path = Path()
    if (tahti.maaliAlkaa) {
      path.moveTo(alkuX, y + koukku); path.lineTo(alkuX, y)
    } else path.moveTo(alkuX, y)
    path.lineTo(loppuX, y)
    // The closing hook is drawn only when the ending finishes in a bar that also ends a repeat.
    if (tahti.maaliLoppuu && tahti.kertausLoppuu != null) path.lineTo(loppuX, y + koukku)
    drawPath(path, Paperi.ääriviiva, style = Stroke(width = 1.5f))
    // The label is the value followed by a dot, for example 1 gives "1.", and it appears only in
    // the bar where the ending starts.
    if (tahti.maaliAlkaa) drawText(tekstit.asettele("$maali.", 9.0, lihava = true),
      color = Paperi.teksti, topLeft = Offset(alkuX + 2.5f, y + 1))
  }
}

/**
 * The two dots sit 6 units above and below the vertical middle.
 */
private fun DrawScope.piirräKertausmerkitMerkki(korkeus: Float, keski: Float, paksuX: Float, ohutX: Float, pisteX: Float) {
  drawRect(Paperi.ääriviiva, topLeft = Offset(paksuX, 0f), size = Size(3f, korkeus))
  drawRect(Paperi.ääriviiva, topLeft = Offset(ohutX, 0f), size = Size(1f, korkeus))
  listOf(keski - 6, keski + 6).forEach { y ->
    drawCircle(Paperi.ääriviiva, radius = 2f, center = Offset(pisteX, y))
  }
}

/** Kaistan paikat: laatikkotyylissä nuottilaatikot, sävelet ja tauot. */
private fun DrawScope.piirräKaista(paikat: List<Tahtiasettelu.Paikka>, raitaY: Float, tyyli: Nuottityyli,
                                   soi: Boolean, soiva: Int?) {
  // In box style every place gets a box, notes are clipped inside it and rests add nothing
  // further. In the free style, notes are drawn unclipped and rests get an outlined rectangle.
  val laatikoissa = tyyli == Nuottityyli.laatikot
  paikat.forEach { paikka ->
    val x = paikka.x.toFloat()
    val leveys = paikka.leveys.toFloat()
    if (laatikoissa) {
      piirräNuottilaatikko(nuottilaatikko(x, leveys, raitaY), soi, soiva == paikka.indeksi)
    }
    when (val t = paikka.tapahtuma) {
      is Sävel -> if (laatikoissa) {
        // Sävel rajataan laatikon sisään
        val laatikko = nuottilaatikko(x, leveys, raitaY)
        // The clip is 1 unit narrower on each side than the box, so note fills cannot cover the
        // box outline.
        clipRect(laatikko.left + 1, laatikko.top, laatikko.right - 1, laatikko.bottom) {
          piirräSävel(t, x, leveys, raitaY)
        }
      } else piirräSävel(t, x, leveys, raitaY)
      is Tauko -> if (!laatikoissa) {
        // The rest rectangle is filled with the background before its outline, so it covers
        // anything already drawn there.
        val r = taukolaatikko(paikka.x.toFloat(), paikka.leveys.toFloat(), raitaY)
        drawRect(Paperi.tausta, topLeft = r.topLeft, size = r.size)
        drawRect(Paperi.ääriviiva, topLeft = r.topLeft, size = r.size, style = Stroke(width = 1f))
      }
    }
  }
}

/** Nuottilaatikko varjoineen: varjo piirretään useana läpikuultavana kehyksenä. */
private fun DrawScope.piirräNuottilaatikko(alue: Rect, soi: Boolean, soiva: Boolean) {
  val kulma = CornerRadius(3f)
  // The shadow is offset by (1, 1.5) and drawn as three rounded frames, spread 1.2, 0.6 and 0 with
  // alphas 0.08, 0.10 and 0.16. Because they overlap, it is darkest near the box. The corner
  // radius grows with the spread.
  listOf(1.2f to 0.08f, 0.6f to 0.10f, 0f to 0.16f).forEach { (leviää, alfa) ->
    drawRoundRect(Color.Black.copy(alpha = alfa),
      topLeft = Offset(alue.left + 1 - leviää, alue.top + 1.5f - leviää),
      size = Size(alue.right - alue.left + 2 * leviää, alue.bottom - alue.top + 2 * leviää),
      cornerRadius = CornerRadius(kulma.x + leviää))
  }
  // The fill covers the shadow's inner part. The playing tint and the outline follow, so the
  // outline stays on top.
  drawRoundRect(if (soi) Paperi.soi else Paperi.tausta, topLeft = alue.topLeft,
    size = alue.size, cornerRadius = kulma)
  if (soiva) drawRoundRect(Paperi.soiReuna.copy(alpha = 0.16f), topLeft = alue.topLeft,
    size = alue.size, cornerRadius = kulma)
  drawRoundRect(Paperi.ääriviiva.copy(alpha = 0.7f), topLeft = alue.topLeft, size = alue.size,
    cornerRadius = kulma, style = Stroke(width = 0.75f))
}

/** Paikan nuottilaatikon suorakulmio raidalla [raitaY]. */
fun nuottilaatikko(x: Float, leveys: Float, raitaY: Float): Rect =
  Rect(x - 1.5f, raitaY + 2, x - 1.5f + maxOf(0f, leveys - 1.5f), raitaY + 2 + 38.0f)

private fun DrawScope.piirräSävel(sävel: Sävel, x: Float, leveys: Float, raitaY: Float) {
  // Sävelgeometria supplies the tail, shape path and arrow. The tail is drawn first, then the
  // shape, then the arrow, so the accidental arrow ends up on top.
  val g = Sävelgeometria(sävel, x, leveys, raitaY)
  val väri = sävel.sävelnimi.color

  // Häntä nuotin perään
  g.häntä?.let {
    drawRect(väri, topLeft = it.topLeft, size = it.size)
    drawRect(Paperi.ääriviiva, topLeft = it.topLeft, size = it.size, style = Stroke(width = 1f))
  }

  // Väritäyte ja ääriviiva
  piirräMuoto(g.muoto, g.polku, väri, g.korkeus)

  // Etumerkin nuoli mustana
  g.nuoli?.let { piirräNuoli(it, Color.Black, 1.5f) }
}

/** Nuoli: viiva ja täytetty kärkikolmio. */
private fun DrawScope.piirräNuoli(n: Sävelgeometria.Nuoli, väri: Color, viiva: Float) {
  // Assumes kärkikolmio has at least one point. The first point starts the path, and each later
  // point extends it before it is closed and filled.
  drawLine(väri, n.alku, n.kärki, strokeWidth = viiva)
  drawPath(Path().apply {
    moveTo(n.kärkikolmio[0].x, n.kärkikolmio[0].y)
    n.kärkikolmio.drop(1).forEach { lineTo(it.x, it.y) }
    close()
  }, väri)
}

/**
 * Sävelen muoto [polku]: risti piirretään viivoina, muut muodot täytettyinä ääriviivan kanssa.
 */
fun DrawScope.piirräMuoto(muoto: Muoto, polku: Path, väri: Color, koko: Float, ristinViiva: Float = 4.5f) {
  // A cross is stroked with round caps of width ristinViiva. Every other shape is filled and then
  // given a 1-unit outline.
  if (muoto == Muoto.risti) {
    drawPath(polku, väri, style = Stroke(width = ristinViiva, cap = StrokeCap.Round))
  } else {
    drawPath(polku, väri)
    drawPath(polku, Paperi.ääriviiva, style = Stroke(width = 1f))
  }
}

/**
 * Sointulaatikko: nimiruutu pohjasävelen värillä, poikkeussävelet ruudussa nimen perässä,
 * lisäsävelet ja basso ruudun oikealla puolella.
 */
fun DrawScope.piirräSointulaatikko(sointu: Sointu, alue: Rect, nimenLeveys: Float, tekstit: Nuottitekstit) {
  val pohja = sointu.pohjasävel
  val koko = 8f

  // Nimiruutu, poikkeussävelille tilaa nimen perässä
  val poikkeukset = sointu.merkittävätPoikkeussävelet
  // The name box widens by 11 units (8 + 3) per alteration, so a name width of 30 with two
  // alterations gives 52.
  val ruutu = Rect(alue.left, alue.top, alue.left + nimenLeveys + poikkeukset.size * (koko + 3), alue.bottom)
  drawRect(pohja.color, topLeft = ruutu.topLeft, size = ruutu.size)
  drawRect(Paperi.ääriviiva, topLeft = ruutu.topLeft, size = ruutu.size, style = Stroke(width = 1f))
  // The name is centred on the name part only, leaving the alteration slots clear to its right.
  piirräKeskitetty(tekstit.asettele(sointu.näyttönimi(tekstit.kirjaimet), Tekstityyli.sointu),
    ruutu.center.copy(x = ruutu.left + nimenLeveys / 2), pohja.tekstiColor)

  sointu.pohjanEtumerkki?.let {
    piirräNuoli(pohjasävelenNuoli(it, ruutu, nimenLeveys), Color.Black, 1f)
  }
  poikkeukset.forEachIndexed { i, poikkeus ->
    val x = ruutu.left + nimenLeveys + i * (koko + 3)
    piirräSointusävel(poikkeus, Offset(x + koko / 2, ruutu.center.y), Color.White, pohja.tekstiColor)
  }

  // Lisäsävelet ja basso ruudun oikealle puolelle alareunaan
  var x = ruutu.right + 2
  // Additions run rightwards in 10-unit steps, starting 2 units past the box, with their centres 4
  // units above its bottom. The bass square follows at the x left after the last addition.
  sointu.lisäsävelet.forEach { lisä ->
    piirräSointusävel(lisä, Offset(x + koko / 2, ruutu.bottom - koko / 2f), Paperi.ääriviiva, Color.Black)
    x += koko + 2
  }
  sointu.basso?.let { basso ->
    val neliö = Rect(x, ruutu.bottom - koko, x + koko, ruutu.bottom)
    drawRect(basso.sävelnimi.color, topLeft = neliö.topLeft, size = neliö.size)
    drawRect(Paperi.ääriviiva, topLeft = neliö.topLeft, size = neliö.size, style = Stroke(width = 0.75f))
    basso.etumerkki?.let { piirräNuoli(poikkeussävelenNuoli(it, Offset(x + koko / 2, ruutu.bottom - koko / 2)), Color.Black, 1f) }
  }
}

/** Sointusävel ympyränä, etumerkki tarvittaessa nuolena. */
private fun DrawScope.piirräSointusävel(sävel: Poikkeussävel, keskipiste: Offset, reuna: Color, nuolenVäri: Color) {
  // A radius of 4 matches the 8-unit slot size that piirräSointulaatikko reserves per note.
  val r = 4f
  drawCircle(sävel.sävelnimi.color, radius = r, center = keskipiste)
  drawCircle(reuna, radius = r, center = keskipiste, style = Stroke(width = 0.75f))
  sävel.etumerkki?.let { piirräNuoli(poikkeussävelenNuoli(it, keskipiste), nuolenVäri, 1f) }
}

/** Soinnun kuvaus tekstinä: nimi, poikkeussävelet sulkeissa ja lisäsävelet plus-merkein. */
fun Sointu.kuvaus(kirjaimet: Sävelkirjaimet = Sävelkirjaimet.suomi): String = buildList {
  // Parts are joined by spaces. The parenthesised alteration group is left out when there are
  // none, and each addition is prefixed with "+".
  add(näyttönimi(kirjaimet))
  val poikkeukset = merkittävätPoikkeussävelet
  if (poikkeukset.isNotEmpty()) add("(${poikkeukset.joinToString(" ") { it.näyttönimi(kirjaimet) }})")
  addAll(lisäsävelet.map { "+${it.näyttönimi(kirjaimet)}" })
}.joinToString(" ")

/**
 * Half the measured text size is subtracted from the centre point to get the top-left corner.
 */
fun DrawScope.piirräKeskitetty(teksti: TextLayoutResult, keskipiste: Offset, väri: Color) =
  drawText(teksti, color = väri,
    topLeft = Offset(keskipiste.x - teksti.size.width / 2f, keskipiste.y - teksti.size.height / 2f))

/** Tavurivin [rivi] keskikohdan y-koordinaatti. */
private fun tavuY(tahti: Tahtiasettelu, rivi: Int): Float =
  (tahti.tavuraitaY + 22.0 * (rivi + 0.5)).toFloat()
