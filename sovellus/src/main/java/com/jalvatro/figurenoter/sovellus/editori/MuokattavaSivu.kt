/*
 * Renders one editable page of notation. A single Box stacks the note layer and then an overlay
 * canvas with selections and the cursor, followed by the drag preview, the line-split layer, track
 * labels, overflow badges, the lyric field and the bar menu. Later children draw on top of earlier
 * ones. Pointer handlers turn screen pixels into layout units (mittakaava × density) and hit-test
 * bars with tahtiKohdassa and sointukaistanAlla. napautus then uses the y position to pick a note,
 * move the cursor, choose a chord position or open the lyric field. State changes replace
 * editori.tila with copies, and document edits go through muuta, muutaRaitaa or muutaKohdistimella
 * as Kappale-to-Kappale functions. SideEffects push the layout's line split, bar layouts and
 * sizing into the editor after each composition, so editor-side calculations match what is drawn.
 */
package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvatro.figurenoter.sovellus.Alustalaji
import com.jalvatro.figurenoter.sovellus.Asetukset
import com.jalvatro.figurenoter.sovellus.nuottifontti
import com.jalvatro.figurenoter.sovellus.nykyinenAlustalaji
import com.jalvatro.figurenoter.sovellus.piirto.Nuotit
import com.jalvatro.figurenoter.sovellus.piirto.Nuottitekstit
import com.jalvatro.figurenoter.sovellus.piirto.SoivaPaikka
import com.jalvatro.figurenoter.sovellus.piirto.napautusalue
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kappalelaji
import com.jalvatro.figurenoter.ydin.Kohdistin
import com.jalvatro.figurenoter.ydin.Leveys
import com.jalvatro.figurenoter.ydin.Lisäominaisuus
import com.jalvatro.figurenoter.ydin.Sijoittelutapa
import com.jalvatro.figurenoter.ydin.Sivuasettelu
import com.jalvatro.figurenoter.ydin.Sointusijoitus
import com.jalvatro.figurenoter.ydin.Sävel
import com.jalvatro.figurenoter.ydin.Tahtialue
import com.jalvatro.figurenoter.ydin.Tahtiasettelu
import com.jalvatro.figurenoter.ydin.asetaSanat
import com.jalvatro.figurenoter.ydin.asetaSanatRiveittäin
import com.jalvatro.figurenoter.ydin.lisääTahti
import com.jalvatro.figurenoter.ydin.muutaTauoksi
import com.jalvatro.figurenoter.ydin.näkyvissä
import com.jalvatro.figurenoter.ydin.poistaKohdalta
import com.jalvatro.figurenoter.ydin.poistaSointu
import com.jalvatro.figurenoter.ydin.poistaTahti
import com.jalvatro.figurenoter.ydin.raitana
import com.jalvatro.figurenoter.ydin.rajattu
import com.jalvatro.figurenoter.ydin.sanat
import com.jalvatro.figurenoter.ydin.siirräRiville
import com.jalvatro.figurenoter.ydin.sijoitus
import com.jalvatro.figurenoter.ydin.sointu
import com.jalvatro.figurenoter.ydin.sointupaikat
import com.jalvatro.figurenoter.ydin.tavutetaankoSanat
import com.jalvatro.figurenoter.ydin.vaihdaRivinvaihto
import com.jalvatro.figurenoter.ydin.ylimääräisetTavut
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.add_bar
import lanrotix.sovellus.generated.resources.copy_bars
import lanrotix.sovellus.generated.resources.cut_bars
import lanrotix.sovellus.generated.resources.delete_bar
import lanrotix.sovellus.generated.resources.delete_chord
import lanrotix.sovellus.generated.resources.delete_note
import lanrotix.sovellus.generated.resources.duplicate_bars
import lanrotix.sovellus.generated.resources.line_ends_here
import lanrotix.sovellus.generated.resources.lyrics_placeholder
import lanrotix.sovellus.generated.resources.move_to_next_line
import lanrotix.sovellus.generated.resources.move_to_previous_line
import lanrotix.sovellus.generated.resources.paste_bars
import lanrotix.sovellus.generated.resources.paste_over
import lanrotix.sovellus.generated.resources.repeat_line_help
import lanrotix.sovellus.generated.resources.rest
import lanrotix.sovellus.generated.resources.select_bar
import lanrotix.sovellus.generated.resources.select_bars_to_here
import lanrotix.sovellus.generated.resources.type_lyrics
import org.jetbrains.compose.resources.stringResource

/**
 * Shared highlight colour for the bar-range highlight, the chord-position box, the cursor, the
 * selected-note outline and the lyric field border; fills use it at reduced alpha.
 */
val valintaväri = Color(0xFF1565C0)

/**
 * Muokkausnäkymän sivu: nuottikerros ja sen päällä muokkauseleet, vedon esikatselu,
 * rivijakokerros, raitalaput, ylimäärämerkit, sanakenttä ja tahtivalikko.
 */
@Composable
fun MuokattavaSivu(
    editori: Editori,
    asettelu: Sivuasettelu,
    tekstit: Nuottitekstit,
    mittakaava: Float,
    soiva: SoivaPaikka? = null,
) {
    // Read at composition time; the overflow badges below use it to count extra syllables per bar.
    val kappale = editori.kappale
    val tila = editori.tila
    // Density factor; multiplied by mittakaava it gives pixels per layout unit. For example,
    // mittakaava 1.5 and density 2 give 3 px per unit, so a tap at x = 300 px lies at unit 100.
    val dp = LocalDensity.current.density
    // Vedon aikainen esikatselu.
    val veto = remember { mutableStateOf<Veto?>(null) }
    // Vaihtotila, jota vaihtoKasittely päivittää.
    val vaihto = remember { mutableStateOf(false) }
    // Passed to the drag handler so it can convert pointer pixels to layout units the same way
    // tahtiKohdassa does.
    val yksikköPx = mittakaava * dp     // 1 nuottiyksikkö ruudun pikseleinä

    // Pidetään muokkaustilan rivijako asettelun mukaisena.
    val synkronoiRivijako = remember(editori, asettelu) { {
        // Compares first, so the tila copy is only made when the layout's line split differs from
        // the editor's.
        if (editori.tila.rivijako != asettelu.rivijako)
            editori.tila = editori.tila.copy(rivijako = asettelu.rivijako)
        Unit
    } }
    // SideEffect runs after every successful composition; keying remember on editori and asettelu
    // keeps the same lambda until one of them changes.
    SideEffect(synkronoiRivijako)

    // Tahtiasettelut ja mitoitus editorin käyttöön.
    val asetaTahdit = remember(editori, asettelu, tekstit) { {
        // The editor keeps the bar layouts and text sizing; sijoitusKohdassa reads
        // editori.mitoitus when turning a tap point into a chord placement.
        editori.tahtiasettelut = asettelu.tahdit
        editori.mitoitus = tekstit.mitoitus
    } }
    SideEffect(asetaTahdit)

    // Page size in dp is the layout size times mittakaava; the overlay Canvas uses the same size
    // so both layers line up.
    val koko = Modifier.size((asettelu.leveys * mittakaava).dp, (asettelu.korkeus * mittakaava).dp)
    Box(
        koko
            .pointerInput(asettelu, mittakaava, tila.valittu, tila.rivijakotila) {
                // The keys restart this gesture coroutine when the layout, scale, selected note or
                // line-split mode changes. In line-split mode the block returns at once, so this
                // Box consumes no drag gestures.
                if (tila.rivijakotila) return@pointerInput   // eleet omistaa rivijakokerros
                awaitEachGesture {
                    // The shared veto state is handed to the drag handler, and the Box reads it
                    // back below to draw Vedonesikatselu.
                    vedonKasittely(editori, yksikköPx, mittakaava, dp, asettelu, veto)
                }
            }
            .pointerInput(Unit) {
                // Vaihtotilan seuranta osoitintapahtumista.
                awaitPointerEventScope { vaihtoKasittely(vaihto) }
            }
            .pointerInput(asettelu, mittakaava, tila.rivijakotila) {
                // Taps and long presses are also left to Rivijakokerros while line-split mode is
                // on.
                if (tila.rivijakotila) return@pointerInput   // rivijaon eleet omistaa kerros
                // A long press stores the bar index and the raw pixel point in tila.valikko, which
                // opens Tahtivalikko at that point. A tap first tries a bar's own area and then
                // the chord strip under a bar. When vaihto is set, the tap extends the bar range
                // instead of editing.
                detectTapGestures(
                    onLongPress = { piste ->
                        tahtiKohdassa(mittakaava, dp, asettelu, piste)?.let { (tahti, _) ->
                            editori.tila = editori.tila.copy(valikko = tahti.indeksi to piste)
                        }
                    },
                    onTap = { p ->
                        val kohta = tahtiKohdassa(mittakaava, dp, asettelu, p)
                            ?: sointukaistanAlla(mittakaava, dp, asettelu, p)
                        kohta?.let { (tahti, pos) ->
                            if (vaihto.value) {
                                // Vaihtotilassa tahti laajennetaan.
                                Tahtikomennot(editori).laajennaTahtiin(tahti.indeksi)
                            } else {
                                // The point handed on is in bar-local layout units, so napautus
                                // can compare it with the bar's track offsets directly.
                                napautus(editori, tahti, pos)
                            }
                        }
                    },
                )
            },
    ) {
        // Nuottikerros toistokohdan kanssa.
        Nuotit(asettelu, tekstit, mittakaava, soiva?.let { it.tahti + 1 }, soiva)
        // Muokkauskerroksen piirto.
        // This is drawn after Nuotit in the Box, so the editing marks appear on top of the
        // notes.
        MuokattavaSivu(editori, asettelu, tila, tekstit, mittakaava, dp)
        // Vedon esikatselu.
        veto.value?.let { Vedonesikatselu(it, asettelu, mittakaava, tila.raita) }

        // The line-split layer is composed only in its mode; the track labels are hidden during
        // that mode and when the layout has no name margin.
        if (tila.rivijakotila) Rivijakokerros(editori, asettelu, mittakaava)
        // nimilaita is the width of the name margin; a zero width means there is no room for
        // labels.
        if (asettelu.nimilaita > 0 && !tila.rivijakotila) Raitalaput(editori, asettelu, mittakaava)

        // Ylimäärämerkit: +N tahdin oikeaan reunaan tavuraidan tasolle.
        asettelu.tahdit.forEach { tahti ->
            val yli = kappale.ylimääräisetTavut(tahti.indeksi)
            // The badge shows only when a bar has syllables left over. It sits 26 dp left of the
            // bar's right edge and 8 dp above its lyric track; with mittakaava 1, x 100 and width
            // 200, its left edge is at 274 dp.
            if (yli > 0) Text("+$yli",
                modifier = Modifier
                    .offset(
                        x = ((tahti.x + tahti.leveys) * mittakaava).dp - 26.dp,
                        y = ((tahti.y + tahti.tavuraitaY) * mittakaava).dp - 8.dp,
                    )
                    .background(Color(0xFFF57C00), RoundedCornerShape(50))
                    .padding(horizontal = 5.dp),
                color = Color.White,
                fontSize = 11.sp,
            )}

        // Sanakenttä muokattavana olevalle tahdille.
        tila.sanatMuokattavana?.let { tahtiIndeksi ->
            asettelu.tahdit.firstOrNull { it.indeksi == tahtiIndeksi }?.let { tahti ->
                Sanakenttä(editori, tahti, mittakaava)
            }
        }

        // Tahtivalikko viimeisenä.
        tila.valikko?.let { (indeksi, pos) ->
            Tahtivalikko(editori, indeksi, asettelu.rivijako, pos) { editori.tila = editori.tila.copy(valikko = null) }
        }
    }
}

/**
 * Kohdistimen x-paikka tahdissa [t], tai null kun kohdistin ei ole tässä
 * tahdissa sävelpaneelissa ilman valittua säveltä.
 */
private fun Editori.kohdistimenX(t: Tahtiasettelu): Double? {
    // Without a cursor there is nothing to draw. The cursor also shows only in its own bar, with
    // the notes panel open and no note selected.
    val k = tila.kohdistin ?: return null
    if (k.tahti != t.indeksi || tila.paneeli != Paneeli.sävelet || tila.valittu != null) return null
    // Positions come from the lane of the current track; a bar without that lane yields an empty
    // list.
    val paikat = t.kaista(tila.raita)?.paikat.orEmpty()
    // A cursor at an existing index sits at that note's left edge. Past the end, it goes after the
    // last note, limited to three units inside the bar. With no notes it goes to the bar's indent.
    // Example: last note at x 150 with width 30 in a 176-wide bar gives min(180, 173) = 173.
    return paikat.getOrNull(k.kohta)?.x
        ?: paikat.lastOrNull()?.let { min(it.x + it.leveys, t.leveys - 3) }
        ?: t.sisennys
}

/**
 * Kohdistimen kohta x:n kohdalla: ensimmäinen paikka, jonka keskikohdan
 * vasemmalla puolella x on, tai paikkojen loppu.
 */
fun kohta(paikat: List<Tahtiasettelu.Paikka>, x: Double): Int =
    paikat.indexOfFirst { x < it.x + it.leveys / 2 }.let { if (it < 0) paikat.size else it }

/** Raitakaista, jonka pystyalueelle y osuu. */
private fun kaista(t: Tahtiasettelu, y: Double): Tahtiasettelu.Raitakaista? =
    (listOfNotNull(t.kaista(0)) + t.lisäkaistat)
        .firstOrNull { y >= it.y && y < it.y + 42.0 }

/**
 * Korostettavan paikan alku-x ja leveys. Leveys on aina vähintään 30.
 */
private fun korostettuPaikka(editori: Editori, t: Tahtiasettelu, valinta: Paikkavalinta, mitoitus: Leveys): Pair<Double, Double> {
    // Placements anchored to a syllable or to a share of the bar get a fixed 30-unit box at their
    // computed x.
    if (valinta.sijoitus.tavuankkuri != null || valinta.sijoitus.osuus != null) {
        return Pair(t.x(valinta.sijoitus, mitoitus), 30.0)
    }
    // Otherwise the box spans from the selected beat to the next chord position on the grid. The
    // 1e-6 margin keeps the current beat from counting as its own successor.
    val paikat = editori.kappale.sointupaikat(t.indeksi, Asetukset.iskuruudukko)
    val seuraava = paikat.firstOrNull { it > valinta.isku + 1e-6 }
    val alku = t.x(valinta.isku)
    // With no later position, the box runs to 6 units before the bar's end, and 8 more are taken
    // off when a repeat ends in this bar.
    val loppu = seuraava?.let { t.x(it) } ?: (t.leveys - 6.0 - if (t.kertausLoppuu != null) 8.0 else 0.0)
    // The width is never below 30. For example, a start of 120 and an end of 135 give width 30,
    // not 15.
    return Pair(alku, max(30.0, loppu - alku))
}

/**
 * Sointusijoitus tahdin pisteessä (x, y) editorin sijoittelutavan mukaan.
 */
fun sijoitusKohdassa(editori: Editori, t: Tahtiasettelu, x: Double, y: Double?): Sointusijoitus = editori.kappale.sijoitus(
    t.indeksi, t, x, y, editori.sijoittelutapa,
    Asetukset.iskuruudukko, 30.0, editori.mitoitus,
)

/**
 * Tahdin iskulla jo olevan soinnun sijoitus, tai pelkkä isku, jos iskulla ei
 * ole sointua.
 */
private fun tallennettuSijoitus(editori: Editori, tahti: Int, isku: Double): Sointusijoitus? {
    // Indexes the piece's bar list directly, so tahti must be a valid bar index.
    val soinnut = editori.kappale.tahdit[tahti].soinnut
    // Beats match within 1e-6. When no chord sits on the beat, the result is a bare beat without
    // anchor or share.
    val soinnutasku = soinnut.firstOrNull { d -> abs(d.isku - isku) < 1e-6 } ?: return Sointusijoitus(isku)
    // Copies the stored anchor and share, so reselecting an existing chord keeps its placement
    // instead of recomputing one from the tap point.
    return Sointusijoitus(soinnutasku.isku, soinnutasku.tavuankkuri, soinnutasku.osuus)
}

/** Androidilla napautukset tulevat kosketusnäytöltä. */
val kosketusnäyttö: Boolean get() = nykyinenAlustalaji == Alustalaji.android

/**
 * Napautus tahdissa. Sävelkaistalla valitaan sävel tai siirretään kohdistinta,
 * sanarivillä valitaan tavu, sointukaistalla ja muualla valitaan sointupaikka.
 */
fun napautus(editori: Editori, t: Tahtiasettelu, piste: Offset, kosketus: Boolean = kosketusnäyttö) {
    // All coordinates here are bar-local layout units, as produced by tahtiKohdassa or
    // sointukaistanAlla.
    val i = t.indeksi
    val x = piste.x.toDouble()
    val y = piste.y.toDouble()
    // Any open bar menu is closed first, so every tap dismisses it whatever else it hits.
    editori.tila = editori.tila.copy(valikko = null)
    // Points at or below the bar's height can only belong to the chord strip under the bar, whose
    // height depends on the input kind. Taps further down do nothing. sointukaistanAlla produces
    // such y values.
    if (y >= t.korkeus) {
        if (y < t.korkeus + Sointukaista.alas(kosketus)) editori.napautusSointukaistalle(t, x)
        return
    }
    val tila = editori.tila
    // Each lane is 42 units tall from its top; a miss returns null and the tap falls through to
    // lyric and chord handling.
    val kaista = kaista(t, y)
    if (kaista != null) {
        // Tapping another track's lane switches the track, clears the note selection and limits
        // the cursor to that track's melody with rajattu.
        if (kaista.raita != tila.raita) {
            val raita = kaista.raita
            // Kohdistin rajataan napautetun raidan melodiaan.
            editori.tila = tila.copy(
                raita = raita,
                kohdistin = tila.kohdistin?.let { editori.kappale.raitana(kaista.raita).rajattu(it) },
                valittu = null,
            )
        }
        // Reads tila again after a possible track switch, so the copies below keep the new raita.
        val nykyinen = editori.tila
        // The first note whose tap area, from napautusalue, contains x; a tap between notes gives
        // null.
        val paikka = kaista.paikat.firstOrNull { napautusalue(it.tapahtuma, it.x, it.leveys).contains(x) }
        // There are three outcomes: re-tapping the selected note moves the cursor after it,
        // tapping another note selects it, and tapping empty lane space places the cursor at the
        // index from kohta. Each outcome clears the chord-position selection and the lyric field,
        // and each opens the notes panel.
        editori.tila = when {
            // Valitun sävelen uusi napautus siirtää kohdistimen sen perään.
            paikka != null && nykyinen.valittu == Sävelvalinta(i, paikka.indeksi) ->
                nykyinen.copy(
                    valinta = null,
                    sanatMuokattavana = null,
                    kohdistin = Kohdistin(i, paikka.indeksi + 1),
                    valittu = null,
                    paneeli = Paneeli.sävelet,
                )
            // Selecting a note copies its duration and dot into the entry settings. A rest leaves
            // the current octave unchanged.
            paikka != null -> nykyinen.copy(
                valinta = null,
                sanatMuokattavana = null,
                valittu = Sävelvalinta(i, paikka.indeksi),
                paneeli = Paneeli.sävelet,
                asetukset = nykyinen.asetukset.copy(
                    kesto = paikka.tapahtuma.kesto,
                    pisteellinen = paikka.tapahtuma.pisteellinen,
                    oktaavi = (paikka.tapahtuma as? Sävel)?.oktaavi ?: nykyinen.asetukset.oktaavi,
                ),
            )
            else -> nykyinen.copy(
                valinta = null,
                sanatMuokattavana = null,
                kohdistin = Kohdistin(i, kohta(kaista.paikat, x)),
                valittu = null,
                paneeli = Paneeli.sävelet,
            )
        }
        // A lane hit never continues into lyric or chord handling.
        return
    }
    // The lyric row is the half-open band from the lyric track top up to the chord track top.
    val sanarivillä = y in t.tavuraitaY..<t.sointuraitaY
    val tekstiä = editori.kappale.sanat(i).isNotEmpty()
    // Syllables are selectable only when chords are placed on syllables and the bar already has
    // lyrics.
    val tavunValinta = sanarivillä && editori.sijoittelutapa == Sijoittelutapa.tavulle
        && tekstiä
    // Sointuraidan yläpuolinen suikale kuuluu sointukaistaan.
    if (!tavunValinta && y in t.sointuraitaY - Sointukaista.ylös(kosketus)..<t.sointuraitaY) {
        editori.napautusSointukaistalle(t, x)
        return
    }
    // On a chord sheet, a bar without lyrics treats everything above the chord track as a request
    // to type lyrics.
    val tyhjäSointulehti = editori.kappale.laji == Kappalelaji.sointulehti
        && !tekstiä && y < t.sointuraitaY
    // Chord selection happens for syllable picks and for points outside the lyric row. The
    // exception is an empty chord-sheet bar, where the lyric field opens instead. For example, a
    // lyric-row tap in a lyric-less bar of a chord sheet opens the field.
    if (tavunValinta || (!sanarivillä && !tyhjäSointulehti)) {
        editori.valitseSointupaikka(t, x, y)
    } else {
        // Opening the lyric field clears any chord-position selection.
        editori.tila = tila.copy(valinta = null, sanatMuokattavana = i)
    }
}

/** Sointukaistan napautus valitsee sointupaikan sointuraidan korkeudelta. */
private fun Editori.napautusSointukaistalle(t: Tahtiasettelu, x: Double) {
    // Also reached straight from napautus below the bar, so the menu is cleared here too.
    tila = tila.copy(valikko = null)
    // y is fixed 12 units under the chord track top. That lies inside the 3-to-21 band tested in
    // valitseSointupaikka, so an existing chord box at x is still found.
    valitseSointupaikka(t, x, t.sointuraitaY + 12.0)
}

/**
 * Valitsee sijoituksen kohdasta (x, y): soinnun laatikosta sen tallennetun
 * sijoituksen, muualta pisteen sijoituksen, ja avaa sointupaneelin.
 */
private fun Editori.valitseSointupaikka(t: Tahtiasettelu, x: Double, y: Double) {
    val i = t.indeksi
    // A chord box is hit when x lies within its width and y is at least 3 units inside the 24-unit
    // chord track.
    val laatikko = t.soinnut.firstOrNull { d ->
        x >= d.x && x <= d.x + d.leveys
            && y >= t.sointuraitaY + 3
            && y <= t.sointuraitaY + 24.0 - 3
    }
    val sijoitus = if (laatikko != null) {
        // A hit on an existing chord reuses its stored placement; otherwise the placement comes
        // from the tap point and the editor's placement mode.
        tallennettuSijoitus(this, i, laatikko.isku) ?: sijoitusKohdassa(this, t, x, y)
    } else {
        sijoitusKohdassa(this, t, x, y)
    }
    // Saman paikan uusi napautus poistaa valinnan.
    val uusi = Paikkavalinta(i, sijoitus)
    // Selecting the same position again clears it; any selection switches to the chords panel and
    // ends lyric editing.
    tila = tila.copy(
        valinta = if (tila.valinta == uusi) null else uusi,
        sanatMuokattavana = null,
        paneeli = Paneeli.soinnut,
    )
}

/**
 * Valitun tahdin sanakenttä, joka sijoitetaan tahdin kohdalle.
 *
 * Enter ja numeronäppäimistön Enter siirtävät seuraavaan tahtiin eivätkä lisää merkkiä:
 * näppäin napataan onPreviewKeyEvent-vaiheessa ennen kuin tekstikenttä käsittelee sen.
 */
@Composable
private fun Sanakenttä(editori: Editori, t: Tahtiasettelu, mittakaava: Float) {
    val i = t.indeksi
    // Row count is the lyric track height over 22, rounded, and at least one. For example, a
    // height of 50 gives 2.27, so 2 rows.
    val rivejä = max((t.tavuraitaKorkeus / 22.0).roundToInt(), 1)
    // Keyed on the bar index, so moving the field to another bar reloads that bar's lyrics from
    // the piece.
    val tekstiTila = remember(i) { mutableStateOf(editori.kappale.sanat(i)) }
    var teksti by tekstiTila
    // Not keyed on i; the same requester is reused and the LaunchedEffect below asks it for focus
    // again on each bar change.
    val fokus = remember { FocusRequester() }
    // Records whether the field has had focus, so only a real loss of focus saves, not the initial
    // unfocused state.
    var oliFokus by remember(i) { mutableStateOf(false) }

    // Tallentaa kentän sanat ja siirtyy seuraavaan tahtiin.
    fun seuraava() {
        // Saves before moving, so the current bar's text is stored even though the field then
        // leaves it.
        editori.asetaSanat(i, teksti)
        editori.siirry(i + 1)
    }

    // The field grows to the bar's width or 180 dp, whichever is larger. It sits over the bar's
    // lyric track and allows as many lines as computed above.
    BasicTextField(
        value = teksti,
        onValueChange = { uusi ->
            // Liitetty monirivinen teksti jaetaan riveittäin tästä tahdista eteenpäin.
            if (uusi.contains('\n')) sanakenttäMuutos(i, editori, tekstiTila, uusi)
            else {
                // Single-line edits update the field and the piece on every keystroke; text
                // containing a newline goes to sanakenttäMuutos instead.
                teksti = uusi
                editori.asetaSanat(i, uusi)
            }
        },
        modifier = Modifier
            .offset { sanakenttäSijainti(t, mittakaava, this) }
            .width(max(t.leveys * mittakaava, 180.0).dp)
            .background(Color.White, RoundedCornerShape(4.dp))
            .border(1.5.dp, valintaväri, RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp, vertical = 2.dp)
            .focusRequester(fokus)
            .onPreviewKeyEvent { e ->
                if (e.key == Key.Enter || e.key == Key.NumPadEnter) {
                    // Both key-down and key-up of Enter are consumed, but only key-down acts, so
                    // one press moves exactly one bar and no newline reaches the field.
                    if (e.type == KeyEventType.KeyDown) seuraava()
                    true
                } else {
                    // Other keys continue to the text field.
                    false
                }
            }
            .onFocusChanged { tila ->
                if (oliFokus && !tila.isFocused) editori.asetaSanat(i, teksti)
                // Updated after the save check, so the check compares with the previous focus
                // state.
                oliFokus = tila.isFocused
            },
        textStyle = TextStyle(
            color = Color.Black,
            fontSize = (13.0 * mittakaava).sp,
            fontFamily = nuottifontti(),
        ),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            imeAction = ImeAction.Next,
        ),
        keyboardActions = KeyboardActions(
            onDone = { seuraava() },
            onNext = { seuraava() },
        ),
        singleLine = false,
        maxLines = rivejä,
        decorationBox = { kenttä ->
            Box {
                // The placeholder is drawn under the field inside the same box and disappears once
                // text exists.
                if (teksti.isEmpty()) {
                    BasicText("…", style = TextStyle(color = Color.Gray, fontSize = (13.0 * mittakaava).sp))
                }
                kenttä()
            }
        },
    )

    // Keyed on the bar index, so focus is requested again each time the field moves to another
    // bar.
    LaunchedEffect(i) {
        fokus.requestFocus()
    }
}

internal fun vetoValue(delegate: MutableState<Veto>): Veto = delegate.value
internal fun setVetoValue(delegate: MutableState<Veto>, veto: Veto) { delegate.value = veto }
private fun valikkoValue(delegate: MutableState<Pair<Int, Offset>>): Pair<Int, Offset> = delegate.value
private fun setValikkoValue(delegate: MutableState<Pair<Int, Offset>>, pair: Pair<Int, Offset>) { delegate.value = pair }
internal fun setVaihtoValue(delegate: MutableState<Boolean>, z: Boolean) { delegate.value = z }
private fun vaihtoValue(delegate: MutableState<Boolean>): Boolean = delegate.value

/** Tahtikohtaisten komentojen valikkorivit. Kopioi, leikkaa ja monista ovat käytössä vain,
 * kun alue on valittu. Jokainen rivi sulkee valikon komennon jälkeen. */
@Composable
fun Tahtikomentovalikko(komennot: Tahtikomennot, sulje: () -> Unit) {
    // The selected bar range; when null, copy, cut and duplicate are disabled while both paste
    // items stay enabled.
    val alue = komennot.alue
    DropdownMenuItem(
        text = { Text(stringResource(Res.string.copy_bars)) },
        onClick = { komennot.kopioi(); sulje() },
        modifier = Modifier.testTag("tahdit.kopioi"),
        enabled = alue != null,
    )
    DropdownMenuItem(
        text = { Text(stringResource(Res.string.cut_bars)) },
        onClick = { komennot.leikkaa(); sulje() },
        modifier = Modifier.testTag("tahdit.leikkaa"),
        enabled = alue != null,
    )
    DropdownMenuItem(
        text = { Text(stringResource(Res.string.paste_bars)) },
        onClick = { komennot.liitä(); sulje() },
        modifier = Modifier.testTag("tahdit.liita"),
    )
    // Passes true to liitä, the variant this item labels as paste_over.
    DropdownMenuItem(
        text = { Text(stringResource(Res.string.paste_over)) },
        onClick = { komennot.liitä(true); sulje() },
        modifier = Modifier.testTag("tahdit.liitaKorvaten"),
    )
    DropdownMenuItem(
        text = { Text(stringResource(Res.string.duplicate_bars)) },
        onClick = { komennot.monista(); sulje() },
        modifier = Modifier.testTag("tahdit.monista"),
        enabled = alue != null,
    )
}
private fun setTekstiValue(delegate: MutableState<String>, s: String) { delegate.value = s }
private fun tekstiValue(delegate: MutableState<String>): String = delegate.value

/**
 * Tahti, jonka alueelle piste [px] osuu, ja piste tahdin omissa koordinaateissa,
 * tai `null`, jos piste ei osu mihinkään tahtiin.
 */
internal fun tahtiKohdassa(mittakaava: kotlin.Float, dp: kotlin.Float, asettelu: Sivuasettelu, px: Offset): Pair<Tahtiasettelu, Offset>? {
    // Divides pixels by pixels-per-unit to get layout units. The bar test is half-open on both
    // axes, so a point on a shared edge belongs to the right or lower bar. Example: with 3 px per
    // unit, px (330, 90) is (110, 30); in a bar at (100, 20) that gives local (10, 10).
    val x = px.x / (mittakaava * dp)
    val y = px.y / (mittakaava * dp)
    val t = asettelu.tahdit.firstOrNull { x >= it.x && x < it.x + it.leveys && y >= it.y && y < it.y + it.korkeus } ?: return null
    return t to Offset((x - t.x).toFloat(), (y - t.y).toFloat())
}

/**
 * Tahti, jonka alapuolella olevalle sointukaistalle piste [px] osuu, ja piste tahdin omissa
 * koordinaateissa, tai `null`, jos sointukaistaa ei ole tai piste ei osu siihen.
 */
private fun sointukaistanAlla(mittakaava: kotlin.Float, dp: kotlin.Float, asettelu: Sivuasettelu, px: Offset): Pair<Tahtiasettelu, Offset>? {
    // When the strip below bars has no height for the current input kind, nothing can hit it.
    if (Sointukaista.alas(kosketusnäyttö) <= 0.0) return null
    val x = px.x / (mittakaava * dp)
    val y = px.y / (mittakaava * dp)
    // Matches the band from a bar's bottom edge down by the strip height. The returned y is
    // therefore at least the bar's height, which is what sends napautus to its chord-strip branch.
    val t = asettelu.tahdit.firstOrNull { x >= it.x && x < it.x + it.leveys && y >= it.y + it.korkeus && y < it.y + it.korkeus + Sointukaista.alas(kosketusnäyttö) } ?: return null
    return t to Offset((x - t.x).toFloat(), (y - t.y).toFloat())
}

private fun oliFokusValue(delegate: MutableState<Boolean>): Boolean = delegate.value
private fun setOliFokusValue(delegate: MutableState<Boolean>, z: Boolean) { delegate.value = z }

/** Kirjaa kenttään kirjoitetun sanan tahtiin [i], jos se muuttui. */
private fun sanakenttäKirjaa(i: Int, editori: Editori, teksti: MutableState<String>) {
    // A bar index that is no longer in the piece is skipped without saving.
    if (i !in editori.kappale.tahdit.indices) return
    // Unchanged text makes no document change.
    if (teksti.value != editori.kappale.sanat(i))
        editori.muuta(sanakenttaKirjaaLambda(i, teksti))
}

/** Kirjaa sanan ja siirtää sanakentän seuraavaan tahtiin — viimeisen tahdin
 *  jälkeen kappaletta jatketaan ensin. */
private fun sanakenttäSeuraava(i: Int, editori: Editori, teksti: MutableState<String>) {
    // Saves first, then appends a bar when this is the last one, so index i + 1 exists when the
    // field moves there.
    sanakenttäKirjaa(i, editori, teksti)
    if (i == editori.kappale.tahdit.size - 1)
        editori.muuta(sanakenttaSeuraavaLambda())
    editori.tila = editori.tila.copy(sanatMuokattavana = i + 1)
}

/** Piirtää sivun tahtien valinnat, kohdistimen ja korostukset mittakaavassa. */
@Composable
private fun MuokattavaSivu(
    editori: Editori,
    asettelu: Sivuasettelu,
    muokkaustila: Muokkaustila,
    nuottiteksit: Nuottitekstit,
    mittakaava: Float,
    dp: Float,
) {
    Canvas(
        Modifier.size((asettelu.leveys * mittakaava).dp, (asettelu.korkeus * mittakaava).dp),
        onDraw = {
            withTransform({ scale(mittakaava * dp, mittakaava * dp, pivot = Offset.Zero) }) {
                asettelu.tahdit.forEach { tasaus ->
                    withTransform({
                        // Moves the origin to the bar's top-left corner, so the bar-local
                        // positions from the layout can be drawn directly.
                        translate(tasaus.x.toFloat(), tasaus.y.toFloat())
                    }) {
                        // Valittu tahtialue korostettuna.
                        if (muokkaustila.tahtialue?.alue?.contains(tasaus.indeksi) == true) {
                            // The range highlight covers the whole bar, with a translucent fill
                            // and then an outline.
                            val koko = Size(tasaus.leveys.toFloat(), tasaus.korkeus.toFloat())
                            drawRect(valintaväri.copy(alpha = 0.12f), Offset.Zero, koko)
                            drawRect(
                                valintaväri, Offset.Zero, koko,
                                style = Stroke(2f / mittakaava),
                            )
                        }
                        // Valitun paikan tausta ja ääriviiva sointuraidalla.
                        muokkaustila.valinta?.takeIf { it.tahti == tasaus.indeksi }
                            ?.let { valinta ->
                                val (x, leveys) = korostettuPaikka(
                                    editori, tasaus, valinta, nuottiteksit.mitoitus,
                                )
                                // The chord-position box starts one unit below the chord track top
                                // and is 22 units tall, inside the 24-unit track.
                                val pääY = tasaus.sointuraitaY + 1
                                val ruutuKoko = Size(leveys.toFloat(), 22f)
                                drawRoundRect(
                                    valintaväri.copy(alpha = 0.18f),
                                    Offset(x.toFloat(), pääY.toFloat()), ruutuKoko,
                                    cornerRadius = CornerRadius(3f),
                                )
                                drawRoundRect(
                                    valintaväri,
                                    Offset(x.toFloat(), pääY.toFloat()), ruutuKoko,
                                    cornerRadius = CornerRadius(3f),
                                    style = Stroke(2f / mittakaava),
                                )
                            }
                        // Holds the lane of the current track; the cursor and note highlight are
                        // drawn only in bars that have such a lane.
                        val kohdistin = tasaus.kaista(muokkaustila.raita)
                        if (kohdistin != null) {
                            // Kohdistin valitulla raidalla.
                            editori.kohdistimenX(tasaus)?.let { mx ->
                                drawRoundRect(
                                    valintaväri,
                                    Offset(mx.toFloat() - 1.5f / mittakaava, (kohdistin.y + 4).toFloat()),
                                    Size(3f / mittakaava, 34f),
                                    cornerRadius = CornerRadius(1f),
                                )
                            }
                            // Valittu kohta korostettuna, kahva oikeassa reunassa.
                            muokkaustila.valittu?.takeIf { it.tahti == tasaus.indeksi }
                                ?.let { aktiivinen ->
                                    val paikka = kohdistin.paikat.getOrNull(aktiivinen.indeksi)
                                    paikka?.let { p ->
                                        val topLeft = Offset((p.x - 1).toFloat(), (kohdistin.y + 2).toFloat())
                                        // The note highlight starts one unit left of the note and
                                        // two units below the lane top, and is 38 units tall.
                                        val sanaKoko = Size((p.leveys - 1).toFloat(), 38f)
                                        drawRoundRect(
                                            valintaväri.copy(alpha = 0.12f),
                                            topLeft, sanaKoko,
                                            cornerRadius = CornerRadius(6f),
                                        )
                                        drawRoundRect(
                                            valintaväri, topLeft, sanaKoko,
                                            cornerRadius = CornerRadius(6f),
                                            style = Stroke(2.5f / mittakaava),
                                        )
                                        // The handle sits on the note's right edge at mid-lane
                                        // height. It is a white disc with an outline, with an 8 dp
                                        // radius on screen.
                                        val kuvake = Offset(
                                            (p.x + p.leveys).toFloat() - 2f, (kohdistin.y + 21.0).toFloat(),
                                        )
                                        drawCircle(Color.White, 8f / mittakaava, kuvake)
                                        drawCircle(
                                            valintaväri, 8f / mittakaava, kuvake,
                                            style = Stroke(2.5f / mittakaava),
                                        )
                                    }
                                }
                        }
                    }
                }
            }
        },
    )
}

/**
 * Keyboard-action adapter that saves the field and moves to the next bar.
 */
private fun sanakenttäSeuraavaAktio(i: Int, editori: Editori, teksti: MutableState<String>, keyboardActions: KeyboardActionScope) {
                                sanakenttäSeuraava(i, editori, teksti)
                              }

/**
 * Second adapter with the same effect as the one above.
 */
private fun sanakenttäSeuraavaAktio2(i: Int, editori: Editori, teksti: MutableState<String>, keyboardActions: KeyboardActionScope) {
                                sanakenttäSeuraava(i, editori, teksti)
                              }

/**
 * Converts the bar's lyric-track corner to pixels, truncating toward zero. For example, x 100 at
 * mittakaava 1.5 and density 2 gives 300 px.
 */
private fun sanakenttäSijainti(t: Tahtiasettelu, mittakaava: Float, density: Density): IntOffset =
              // kenttä asemoidaan tahdin tavuraidan kohdalle
              IntOffset(
                (t.x * mittakaava * density.density).toInt(),
                ((t.y + t.tavuraitaY) * mittakaava * density.density).toInt(),
              )

/**
 * Gaining focus only records it. Losing focus after having had it saves the text and closes the
 * field, unless the field has already moved to another bar.
 */
private fun sanakenttäFokus(editori: Editori, i: Int, oliFokus: MutableState<Boolean>, teksti: MutableState<String>, tila: FocusState) {
                                  if (tila.isFocused) {
                                    setOliFokusValue(oliFokus, true)
                                  } else if (oliFokusValue(oliFokus)) {
                                    // fokuksen menetys kirjaa sanat ja lopettaa tämän kentän muokkauksen
                                    sanakenttäKirjaa(i, editori, teksti)
                                    if (editori.tila.sanatMuokattavana == i) {
                                      editori.tila = editori.tila.copy(sanatMuokattavana = null)
                                    }
                                  }
                                }

/**
 * asetaSanatRiveittäin returns the new piece and the last bar index it filled; the index is passed
 * out through the Ref because muuta only takes back a Kappale.
 */
private fun sanakenttäJakoRiveittäin(uusi: String, i: Int, viimeinen: Ref.IntRef, k: Kappale): Kappale {
                        val tulos = k.asetaSanatRiveittäin(
                          uusi,
                          i,
                          Asetukset.tavutus && k.tavutetaankoSanat(uusi),
                        )
                        viimeinen.element = tulos.second
                        return tulos.first
                      }

private fun sanakenttäLisaaTahti(it: Kappale): Kappale =
                            it.lisääTahti().first

/**
 * A newline splits the text into lines from bar i onward. When the split reaches the last bar, a
 * bar is appended. The field then opens on the bar after the last one filled. Example: filling up
 * to index 5 of a six-bar piece appends bar 6 and opens it.
 */
private fun sanakenttäMuutos(i: Int, editori: Editori, teksti: MutableState<String>, uusi: String) {
                        if (uusi.contains('\n')) {
                          // rivinvaihto jakaa sanat riveittäin tästä tahdista eteenpäin
                          val viimeinen = Ref.IntRef().also { it.element = i }
                          editori.muuta { k -> sanakenttäJakoRiveittäin(uusi, i, viimeinen, k) }
                          // jos sanat ulottuivat viimeiseen tahtiin, perään lisätään uusi tahti
                          if (viimeinen.element == editori.kappale.tahdit.size - 1) {
                            editori.muuta { sanakenttäLisaaTahti(it) }
                          }
                          editori.tila = editori.tila.copy(sanatMuokattavana = viimeinen.element + 1)
                        } else {
                          // Without a newline, only the field's local text changes.
                          setTekstiValue(teksti, uusi)
                        }
                      }

@Composable
                      private fun sanakenttäKehys(mittakaava: Float, teksti: MutableState<String>, kenttä: @Composable () -> Unit) {
                    // The placeholder is drawn under the field content in the top-left corner and
                    // shows only while the text is empty.
                    Box(Modifier, Alignment.TopStart) {
                      if (tekstiValue(teksti).isEmpty()) {
                        Text(stringResource(Res.string.lyrics_placeholder), color = Color.Gray, fontSize = (13.0 * mittakaava).sp)
                      }
                      kenttä()
                    }
                  }

/**
 * Whole-pixel offset; both coordinates are truncated toward zero.
 */
private fun tahtivalikkoSijainti(piste: Long, density: Density): IntOffset {
          // piste on pakattu Offset: x ylemmissä ja y alemmissa 32 bitissä
          val x = Float.fromBits((piste shr 32).toInt())
          val y = Float.fromBits((piste and 0xFFFFFFFFL).toInt())
          return IntOffset(x.toInt(), y.toInt())
        }

private fun tahtivalikkoTauoksi(i: Int, v: Sävelvalinta, it: Kappale): Kappale =
                  it.muutaTauoksi(i, v.indeksi)

private fun tahtivalikkoTauoksiRaita(editori: Editori, sulje: () -> Unit, i: Int, v: Sävelvalinta) {
                // Turns the selected note into a rest through the track-level edit, then closes
                // the menu.
                editori.muutaRaitaa { tahtivalikkoTauoksi(i, v, it) }
                sulje()
              }

/**
 * Deletes at the selected note's index, not at the editor's current cursor.
 */
private fun tahtivalikkoPoistaKohdalta(i: Int, v: Sävelvalinta, k: Kappale, kohdistin: Kohdistin): Pair<Kappale, Kohdistin> =
                        k.poistaKohdalta(Kohdistin(i, v.indeksi))

private fun tahtivalikkoPoistaKohdistimella(editori: Editori, sulje: () -> Unit, i: Int, v: Sävelvalinta) {
                editori.muutaKohdistimella { k, kohdistin -> tahtivalikkoPoistaKohdalta(i, v, k, kohdistin) }
                // The cursor is cleared after deletion, so no caret remains at an index that the
                // removal may have moved.
                editori.tila = editori.tila.copy(kohdistin = null)
                sulje()
              }

private fun tahtivalikkoPoistaSointu(i: Int, v: Paikkavalinta, it: Kappale): Kappale =
            it.poistaSointu(i, v.isku)

private fun tahtivalikkoPoistaSointuToiminto(editori: Editori, sulje: () -> Unit, i: Int, v: Paikkavalinta) {
        // Removes the chord at the selected position's beat, then closes the menu.
        editori.muuta { tahtivalikkoPoistaSointu(i, v, it) }
        sulje()
}

@Composable
private fun tahtialueOhje(tila: Muokkaustila) {
    // The label reads as "select bar" until a range exists, and after that as "select bars to
    // here".
    Text(stringResource(if (tila.tahtialue == null) Res.string.select_bar else Res.string.select_bars_to_here))
}


// ---- Tahtivalikko -----------------------------------------------------------------------

/** Yhden rivin tahtien indeksit. */
private typealias Rivi = List<Int>

/**
 * lisääTahti(i) returns the new piece and the new bar's index; the index leaves through the Ref so
 * the caller can act on it after muuta.
 */
private fun lisaaTahtiKappale(i: Int, uusi: Ref.IntRef, kappale: Kappale): Kappale {
    val (k, u) = kappale.lisääTahti(i)
    uusi.element = u
    return k
}

private fun poistaTahtiKappale(i: Int, kappale: Kappale): Kappale = kappale.poistaTahti(i)

private fun poistaTahtiJaSulje(editori: Editori, sulje: () -> Unit, i: Int) {
    // The range is cleared before removal, so no selection remains that names the removed bar.
    editori.tila = editori.tila.copy(tahtialue = null)
    editori.muuta { k -> poistaTahtiKappale(i, k) }
    sulje()
}

/**
 * Closes the repeat submenu and the whole bar menu together.
 */
private fun kertausSulje(sulje: () -> Unit, kertausAuki: MutableState<Boolean>) { kertausAuki.value = false; sulje() }

@Composable
private fun kertausValikko(
    editori: Editori, i: Int, rivijako: List<Rivi>, kertausAuki: MutableState<Boolean>, sulje: () -> Unit,
    dropdownMenu: ColumnScope,
) {
    // Remembered on its inputs, so Kertausvalikko gets the same callback instance across
    // recompositions.
    val sulkeKertaus = androidx.compose.runtime.remember(kertausAuki, sulje) { { kertausSulje(sulje, kertausAuki) } }
    Kertausvalikko(editori, i, rivijako, sulkeKertaus)
}

@Composable
private fun rivinvaihtoOhje(kappale: Kappale, i: Int) {
    // A check mark shows when the bar ends a line; an index outside the piece shows no mark.
    val vaihto = kappale.tahdit.getOrNull(i)?.rivinvaihto == true
    val tarkistus = if (vaihto) "✓ " else ""
    Text(tarkistus + stringResource(Res.string.line_ends_here))
}

private fun vaihdaRivinvaihtoKappale(i: Int, kappale: Kappale): Kappale = kappale.vaihdaRivinvaihto(i)

private fun vaihdaRivinvaihtoJaSulje(editori: Editori, sulje: () -> Unit, i: Int) {
    editori.muuta { k -> vaihdaRivinvaihtoKappale(i, k) }
    sulje()
}

/**
 * Moves bar i one line back (−1) using the page's current line split.
 */
private fun siirraEdelliselleKappale(i: Int, rivijako: List<Rivi>, kappale: Kappale): Kappale = kappale.siirräRiville(i, -1, rivijako)

private fun siirraEdelliselleJaSulje(editori: Editori, sulje: () -> Unit, i: Int, rivijako: List<Rivi>) {
    editori.muuta { k -> siirraEdelliselleKappale(i, rivijako, k) }
    sulje()
}

/**
 * Moves bar i one line forward (+1) using the page's current line split.
 */
private fun siirraSeuraavaanKappale(i: Int, rivijako: List<Rivi>, kappale: Kappale): Kappale = kappale.siirräRiville(i, 1, rivijako)

private fun siirraSeuraavaanJaSulje(editori: Editori, sulje: () -> Unit, i: Int, rivijako: List<Rivi>) {
    editori.muuta { k -> siirraSeuraavaanKappale(i, rivijako, k) }
    sulje()
}

/**
 * The text is read when muuta runs the function, not when it is built. Hyphenation is used only
 * when it is switched on in settings and tavutetaankoSanat accepts the text.
 */
private fun sanakenttaKirjaaLambda(
    i: Int,
    teksti: MutableState<String>,
): (Kappale) -> Kappale =
    {
        it.asetaSanat(
            teksti.value,
            i,
            Asetukset.tavutus && it.tavutetaankoSanat(teksti.value),
        )
    }

/**
 * Appends one bar at the end and keeps only the piece from the returned pair.
 */
private fun sanakenttaSeuraavaLambda(): (Kappale) -> Kappale =
    {
        it.lisääTahti().first
    }

// Content of the dropdown menu for bar i.
@Composable
private fun ColumnScope.tahtivalikkoRivi(
    tila: Muokkaustila,
    editori: Editori,
    i: Int,
    sulje: () -> Unit,
    kappale: Kappale,
    rivijako: List<List<Int>>,
    kertausAuki: MutableState<Boolean>,
) {
    // The rest and delete-note items appear only when the selected note lies in this bar.
    val valittu = tila.valittu?.takeIf { it.tahti == i }
    if (valittu != null) {
        DropdownMenuItem(text = { Text(stringResource(Res.string.rest)) }, onClick = {
            tahtivalikkoTauoksiRaita(editori, sulje, i, valittu)
        })
        DropdownMenuItem(text = { Text(stringResource(Res.string.delete_note)) }, onClick = {
            tahtivalikkoPoistaKohdistimella(editori, sulje, i, valittu)
        })
        HorizontalDivider()
    }

    // Opens the lyric field on this bar, built from the tila passed in at composition.
    DropdownMenuItem(text = { Text(stringResource(Res.string.type_lyrics)) }, onClick = {
        editori.tila = tila.copy(sanatMuokattavana = i)
        sulje()
    },
    )

    // Only offered when the selected position of this bar holds a chord.
    val paikkavalinta = tila.valinta?.takeIf {
        // A chord must actually sit on the selected beat, not just a placement having been chosen
        // there.
        it.tahti == i
            && kappale.sointu(i, it.isku) != null
    }
    if (paikkavalinta != null) {
        DropdownMenuItem(text = { Text(stringResource(Res.string.delete_chord)) }, onClick = {
            tahtivalikkoPoistaSointuToiminto(editori, sulje, i, paikkavalinta)
        })
    }

    HorizontalDivider()
    // Starts a range at this bar or extends the existing one to it.
    DropdownMenuItem(text = { tahtialueOhje(tila) }, onClick = {
        Tahtikomennot(editori).laajennaTahtiin(i)
        sulje()
    }, modifier = Modifier.testTag("tahti.valitse"))
    // Commands act on the selected bar range if it holds this bar, otherwise on this bar alone.
    val tahtialue = tila.tahtialue
    // Commands use the whole selected range when it contains this bar; otherwise a one-bar range
    // i..i is used.
    val alueella = tahtialue?.alue?.contains(i) == true
    Tahtikomentovalikko(if (alueella) Tahtikomennot(editori) else Tahtikomennot(editori, Tahtialue(i, i)), sulje)

    HorizontalDivider()
    DropdownMenuItem(text = { Text(stringResource(Res.string.add_bar)) }, onClick = {
        // The empty bar goes right after bar i; uusi takes its index so the selection can move to it.
        val uusi = Ref.IntRef()
        editori.muuta { lisaaTahtiKappale(i, uusi, it) }
        // On a chord sheet the selection follows to the new bar.
        if (kappale.laji == Kappalelaji.sointulehti) {
            // The kind check uses the kappale passed in at composition; the lyric field opens on
            // the index published through uusi.
            editori.tila = editori.tila.copy(sanatMuokattavana = uusi.element)
        }
        sulje()
    },
    )
    // Disabled when only one bar remains, so this item cannot empty the piece.
    DropdownMenuItem(text = { Text(stringResource(Res.string.delete_bar)) }, onClick = {
        poistaTahtiJaSulje(editori, sulje, i)
    }, enabled = kappale.tahdit.size > 1)

    // One feature level governs both the repeat and the line-split items below.
    val taso = Asetukset.ominaisuustaso
    if (näkyvissä(
            Lisäominaisuus.kertaukset,
            taso,
            kappale,
        )
    ) {
        HorizontalDivider()
        // The repeat submenu is anchored to its own menu item.
        Box {
            DropdownMenuItem(
                text = { Text(stringResource(Res.string.repeat_line_help)) },
                onClick = { kertausAuki.value = true },
                modifier = Modifier.testTag("tahti.kertaus"),
            )
            // Placed inside the same Box as its item, so the submenu opens next to that item;
            // closing it only collapses the submenu.
            DropdownMenu(
                expanded = kertausAuki.value,
                onDismissRequest = { kertausAuki.value = false },
            ) {
                kertausValikko(editori, i, rivijako, kertausAuki, sulje, this)
            }
        }
    }

    HorizontalDivider()
    // Disabled on the last bar, whose line break cannot be toggled from here.
    DropdownMenuItem(text = { rivinvaihtoOhje(kappale, i) }, onClick = {
        vaihdaRivinvaihtoJaSulje(editori, sulje, i)
    }, enabled = i < kappale.tahdit.size - 1)

    if (näkyvissä(
            Lisäominaisuus.rivijako,
            taso,
            kappale,
        )
    ) {
        // Moving to the previous line is disabled with no lines or for bars on the first line.
        // Moving to the next line is disabled only for bar 0. Example: with lines [[0,1],[2,3]],
        // bar 2 can move both ways.
        val ensimmäisenAsema = rivijako.firstOrNull()
        DropdownMenuItem(text = { Text(stringResource(Res.string.move_to_previous_line)) }, onClick = {
            siirraEdelliselleJaSulje(editori, sulje, i, rivijako)
        }, enabled = ensimmäisenAsema != null && i !in ensimmäisenAsema)
        DropdownMenuItem(text = { Text(stringResource(Res.string.move_to_next_line)) }, onClick = {
            siirraSeuraavaanJaSulje(editori, sulje, i, rivijako)
        }, enabled = i > 0)
    }
}

/** Tahdin [i] valikko pitkän painalluksen kohdassa [piste]; [sulje] sulkee sen. */
@Composable
private fun Tahtivalikko(editori: Editori, i: Int, rivijako: List<List<Int>>, piste: Offset, sulje: () -> Unit) {
    // Keyed on the bar index, so a menu for another bar starts with the repeat submenu closed.
    val kertausAuki = remember(i) { mutableStateOf(false) }
    // The point is the long-press position in the page Box's pixels, which lines the menu's anchor
    // up with the press.
    Box(Modifier.offset { tahtivalikkoSijainti(piste.packedValue, this) }) {
        // Always expanded while composed; dismissing calls sulje, which clears tila.valikko and so
        // removes the menu.
        DropdownMenu(expanded = true, onDismissRequest = sulje) {
            tahtivalikkoRivi(editori.tila, editori, i, sulje, editori.kappale, rivijako, kertausAuki)
        }
    }
}
