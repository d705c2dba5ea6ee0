/*
 * Builds and edits a song's melody as immutable copies: every public function returns a new
 * Kappale, and the editing ones also return the cursor position that follows the edit. Cursors are
 * first clamped with rajattu or syöttökohta, and then the target measure's event list is copied,
 * changed and written back through korvattu. Rests fill the gaps: inserting onto a rest or
 * lengthening an event eats the rests that follow it, shortening an event pads with new rest
 * pieces from taukopalat, and the lyric syllables of eaten rests are merged into the event that
 * took their place. Durations are compared with a tolerance of 1e-6.
 */
package com.jalvatro.figurenoter.ydin

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Melodiaan kohdistuvat puhtaat muunnokset: kohdistimen siirrot, sävelten
 * ja taukojen lisäys, poisto ja muokkaus sekä melodian tavutus.
 */

/** Tyhjä kuvionuottikappale, jossa on yksi tyhjä tahti. */
fun uusiKuvionuotti(nimi: String = "", tahtilaji: Tahtilaji = Tahtilaji.neljäNeljäsosaa): Kappale =
    Kappale(
        laji = Kappalelaji.kuvionuotti,
        nimi = nimi,
        tahtilaji = tahtilaji,
        tahdit = listOf(Tahti()),
    )

/** Melodian loppukohta: viimeisen tahdin perä. */
val Kappale.loppu: Kohdistin
    get() {
        // With an empty measure list this gives Kohdistin(0, 0), because the index is held at 0
        // and getOrNull yields no events.
        val tahti = max(0, tahdit.size - 1)
        return Kohdistin(tahti, tahdit.getOrNull(tahti)?.tapahtumat?.size ?: 0)
    }

/** Kohta, josta melodia jatkuu; sointulehdellä kappaleen alku. */
val Kappale.melodianJatko: Kohdistin
    get() = if (laji == Kappalelaji.sointulehti) Kohdistin() else loppu

/** Kohdistin rajattuna kappaleen tahtien ja tapahtumien sisälle. */
fun Kappale.rajattu(k: Kohdistin): Kohdistin {
    // Any cursor clamps to the origin when there are no measures. Otherwise the measure index
    // falls in 0..size-1 and the position falls in 0..event count, where the event count itself
    // means after the last event.
    if (tahdit.isEmpty()) return Kohdistin()
    val tahti = min(max(0, k.tahti), tahdit.size - 1)
    val kohta = min(max(0, k.kohta), tahdit[tahti].tapahtumat.size)
    return Kohdistin(tahti, kohta)
}

/** Kohdistin siirrettynä [määrä] askelta eteen- (positiivinen) tai taaksepäin (negatiivinen). */
fun Kappale.siirretty(k: Kohdistin, määrä: Int): Kohdistin {
    // The cursor is assumed to be valid already, because tahdit[tahti] is indexed without
    // clamping. A määrä of 0 returns the same position.
    var tahti = k.tahti
    var kohta = k.kohta
    repeat(abs(määrä)) {
        if (määrä > 0) {
            when {
                // Moving forward walks past each event and then jumps from a measure's end to the
                // next measure's start. At the last measure's end it stays put, so extra steps are
                // absorbed.
                kohta < tahdit[tahti].tapahtumat.size -> kohta++
                tahti < tahdit.size - 1 -> { tahti++; kohta = 0 }
                else -> Unit
            }
        } else {
            when {
                // Moving backward from position 0 lands on the previous measure's end position,
                // not on its last event.
                kohta > 0 -> kohta--
                tahti > 0 -> { tahti--; kohta = tahdit[tahti].tapahtumat.size }
                else -> Unit
            }
        }
    }
    return Kohdistin(tahti, kohta)
}

/** Kohdistimen kohdan etäisyys tahdin alusta iskuina. */
fun Kappale.iskukohta(k: Kohdistin): Double =
    tahdit[k.tahti].tapahtumat.take(k.kohta).sumOf { it.leveys }

/** Onko kohdistin melodialinjan todellisessa loppukohdassa? */
fun Kappale.onLopussa(k: Kohdistin): Boolean =
    k.tahti == tahdit.size - 1 && k.kohta == tahdit[k.tahti].tapahtumat.size

/**
 * Lisää melodiaan sävelen. Kappale muuttuu kuvionuotiksi.
 *
 * @param oktaavi null ⇒ [asetukset].oktaavi
 * @param etumerkki null ⇒ [asetukset].etumerkki
 */
fun Kappale.lisääSävel(
    sävelnimi: Sävelnimi,
    oktaavi: Oktaavi? = null,
    etumerkki: Etumerkki? = null,
    asetukset: Syöttöasetukset,
    kohdistimeen: Kohdistin,
): Pair<Kappale, Kohdistin> {
    // A null octave or accidental falls back to the input settings. Duration and dotting always
    // come from the settings.
    val sävel = Sävel(
        sävelnimi,
        oktaavi ?: asetukset.oktaavi,
        etumerkki ?: asetukset.etumerkki,
        asetukset.kesto,
        asetukset.pisteellinen,
    )
    // The kind is switched to kuvionuotti before the insertion point is chosen, so both the
    // insertion and the returned copy carry the new kind.
    val kappale = copy(laji = Kappalelaji.kuvionuotti)
    val k = kappale.syöttökohta(kohdistimeen)
    // If a rest sits at the insertion point, the note replaces rest time. Otherwise it is inserted
    // and the measure lengthens.
    return kappale.täytäTauot(sävel, k) ?: kappale.lisää(sävel, k)
}

/** Lisää melodiaan tauon. */
fun Kappale.lisääTauko(
    asetukset: Syöttöasetukset,
    kohdistimeen: Kohdistin,
): Pair<Kappale, Kohdistin> {
    // A rest follows the same path as a note but keeps the song's kind unchanged.
    val tulos = Tauko(asetukset.kesto, asetukset.pisteellinen)
    val k = syöttökohta(kohdistimeen)
    return täytäTauot(tulos, k) ?: lisää(tulos, k)
}

/**
 * Jos lisäyskohdassa on tauko, [tapahtuma] lisätään sen eteen ja perässä
 * olevia taukoja syödään tapahtuman leveyden verran. Syötyjen taukojen
 * tavut liitetään lisättyyn tapahtumaan.
 * Palauttaa null, kun kohdassa ei ole taukoa.
 */
private fun Kappale.täytäTauot(tapahtuma: Tapahtuma, k: Kohdistin): Pair<Kappale, Kohdistin>? {
    // Only a rest exactly at the cursor triggers filling. A rest before the cursor, or a cursor at
    // the measure end, returns null.
    if (tahdit[k.tahti].tapahtumat.getOrNull(k.kohta) is Tauko) {
        val tapahtumat = tahdit[k.tahti].tapahtumat.toMutableList()
        tapahtumat.add(k.kohta, tapahtuma)
        // The eating starts after the new event, so the rest at k.kohta is consumed first. For
        // example, a width-1 note inserted before a width-2 rest leaves 1 beat of rest pieces.
        val tavut = tapahtumat.syöTauot(k.kohta + 1, tapahtuma.leveys)
        tapahtumat.liitäTavut(tavut, k.kohta)
        val tulos = copy(
            tahdit = tahdit.korvattu(k.tahti, tahdit[k.tahti].copy(tapahtumat = tapahtumat)),
        )
        // The cursor is placed just after the inserted event.
        return tulos to Kohdistin(k.tahti, k.kohta + 1)
    }
    return null
}

/**
 * Syö kohdasta [kohdasta] alkavia taukoja [määrä] verran ja palauttaa niiden tavut.
 * Liian pitkästä tauosta jäljelle jäävä osa lisätään takaisin taukopaloina.
 */
private fun MutableList<Tapahtuma>.syöTauot(kohdasta: Int, määrä: Double): List<Tavu> {
    // The index never moves: each removal pulls the next event into position j.
    val j = kohdasta
    val tavut = ArrayList<Tavu>()
    var jäljellä = määrä
    // A rest longer than the remaining amount makes jäljellä negative after subtraction, so the
    // loop ends right after the leftover pieces are reinserted.
    while (jäljellä > 1e-6) {
        // Eating stops at the first event that is not a rest, or at the list end, so less than
        // määrä may be eaten.
        val tauko = getOrNull(j) as? Tauko ?: break
        // Only non-empty syllables are collected. Each one keeps its own continuation flag.
        tauko.tavu?.takeIf { it.isNotEmpty() }?.let { tavut += Tavu(it, tauko.tavuJatkuu) }
        val leveys = tauko.leveys
        removeAt(j)
        if (leveys > jäljellä + 1e-6) {
            // The beat position where the leftover begins is the width sum of everything before j.
            // This lets taukopalat split the leftover at beat boundaries.
            val alku = take(j).sumOf { it.leveys }
            val palat = Pituus.taukopalat(alku, leveys - jäljellä)
            addAll(j, palat.map { it.tauko })
        }
        jäljellä -= leveys
    }
    return tavut
}

/**
 * Yhdistää [tavut] kohdan [indeksi] tapahtuman omaan tavuun.
 * Jatkuvuus otetaan viimeisestä tavusta.
 */
private fun MutableList<Tapahtuma>.liitäTavut(tavut: List<Tavu>, indeksi: Int) {
    // With no syllables eaten, the event is left untouched.
    val viimeinen = tavut.lastOrNull() ?: return
    val tapahtuma = this[indeksi]
    // The event's own non-empty syllable goes first, so the combined text keeps the original
    // order.
    val alku = tapahtuma.tavu?.takeIf { it.isNotEmpty() }?.let { Tavu(it, tapahtuma.tavuJatkuu) }
    this[indeksi] = tapahtuma.tavulla(Tavutus.tekstiksi(listOfNotNull(alku) + tavut), viimeinen.jatkuu)
}

/**
 * Kohdistin rajattuna; täyden tahdin lopusta siirrytään seuraavan tahdin
 * alkuun, jos seuraava tahti on olemassa.
 */
fun Kappale.syöttökohta(kohdistin: Kohdistin): Kohdistin {
    val k = rajattu(kohdistin)
    // A measure counts as full when its duration reaches the expected duration within 1e-6.
    val tahtiTäynnä = tahdit[k.tahti].kesto >= odotettuKesto(k.tahti) - 1e-6
    // The cursor jumps only when it sits at the end of a full measure that has a successor. The
    // last measure's end is left for lisää to handle.
    return if (tahtiTäynnä && k.kohta == tahdit[k.tahti].tapahtumat.size && k.tahti < tahdit.size - 1) {
        Kohdistin(k.tahti + 1, 0)
    } else {
        k
    }
}

/**
 * Inserts without eating rests. An insertion into a measure that is already full still goes in,
 * and the measure becomes overfull, unless the cursor is at the song's very end.
 */
private fun Kappale.lisää(tapahtuma: Tapahtuma, k: Kohdistin): Pair<Kappale, Kohdistin> {
    // At the song's end this path creates a new one-event measure, and the cursor returns at
    // position 1 after that event.
    val tahtiTäynnä = tahdit[k.tahti].kesto >= odotettuKesto(k.tahti) - 1e-6
    return when {
        // Täyden viimeisen tahdin perään aloitetaan uusi tahti
        tahtiTäynnä && onLopussa(k) ->
            copy(tahdit = tahdit + Tahti(listOf(tapahtuma))) to Kohdistin(k.tahti + 1, 1)
        else -> {
            val tapahtumat = tahdit[k.tahti].tapahtumat.toMutableList()
            tapahtumat.add(k.kohta, tapahtuma)
            copy(tahdit = tahdit.korvattu(k.tahti, tahdit[k.tahti].copy(tapahtumat = tapahtumat))) to
                Kohdistin(k.tahti, k.kohta + 1)
        }
    }
}

/** Poistaa kohdistinta edeltävän tapahtuman tai tyhjän tahdin. */
fun Kappale.poistaEdellinen(kohdistin: Kohdistin): Pair<Kappale, Kohdistin> {
    // The cursor is clamped first, so the indexing below cannot go out of range.
    val k = rajattu(kohdistin)
    val nykyinen = tahdit[k.tahti]
    return when {
        // An empty current measure is removed before anything else, as long as it is not the only
        // measure.
        nykyinen.onTyhjä && tahdit.size > 1 -> poistaTyhjäTahti(k.tahti)
        k.kohta > 0 -> poistaTapahtuma(k.tahti, k.kohta - 1, Kohdistin(k.tahti, k.kohta - 1))
        // At position 0 of the first measure there is nothing before the cursor, so the song is
        // returned unchanged.
        k.tahti <= 0 -> this to k
        else -> {
            val edellinen = k.tahti - 1
            val viimeinen = tahdit[edellinen].tapahtumat.size
            // A previous measure with no events is removed only if it is onTyhjä. Otherwise the
            // cursor simply moves to its start.
            if (viimeinen == 0) {
                if (tahdit[edellinen].onTyhjä) {
                    poistaTyhjäTahti(edellinen)
                } else {
                    this to Kohdistin(edellinen, 0)
                }
            } else {
                // Backspacing at the start of a measure deletes the last event of the previous
                // measure, and the cursor lands at that event's former position.
                poistaTapahtuma(edellinen, viimeinen - 1, Kohdistin(edellinen, viimeinen - 1))
            }
        }
    }
}

/** Poistaa kohdistimen kohdalla olevan tapahtuman. */
fun Kappale.poistaKohdalta(kohdistin: Kohdistin): Pair<Kappale, Kohdistin> {
    val k = rajattu(kohdistin)
    if (k.kohta >= tahdit[k.tahti].tapahtumat.size) return this to k
    return poistaTapahtuma(k.tahti, k.kohta, k)
}

private fun Kappale.poistaTapahtuma(
    tahti: Int,
    indeksi: Int,
    kohdistin: Kohdistin,
): Pair<Kappale, Kohdistin> {
    // Tavullisen tapahtuman poistossa sanat jaetaan tavuiksi ennen poistoa
    // ja palautetaan poiston jälkeen
    val tavut = if (tahdit[tahti].tapahtumat[indeksi].tavu == null) null else Tavutus.jaa(sanat(tahti))
    val tahdit = tahdit.toMutableList()
    val tapahtumat = tahdit[tahti].tapahtumat.toMutableList()
    tapahtumat.removeAt(indeksi)
    tahdit[tahti] = tahdit[tahti].copy(tapahtumat = tapahtumat)
    var tulos = copy(tahdit = tahdit)
    if (tavut != null) {
        tulos = tulos.palautaTavut(tavut, tahti)
    }
    // Tyhjäksi jäänyt viimeinen tahti poistetaan, ellei se ole muokattu tahti
    val tahditLopuksi = tulos.tahdit.toMutableList()
    val viimeinen = tahditLopuksi.size - 1
    // A trailing empty measure is dropped only when it is not the edited measure, so deleting the
    // last event of the final measure keeps that measure.
    if (tahditLopuksi.size > 1 && viimeinen != tahti && tahditLopuksi[viimeinen].onTyhjä) {
        tahditLopuksi.removeAt(viimeinen)
    }
    tulos = tulos.copy(tahdit = tahditLopuksi)
    // The cursor is clamped against the result, because a measure may have shrunk or disappeared.
    return tulos to tulos.rajattu(kohdistin)
}

private fun Kappale.poistaTyhjäTahti(i: Int): Pair<Kappale, Kohdistin> {
    // The only measure is never removed.
    if (tahdit.size <= 1) return this to Kohdistin()
    // Kertausmerkit siirretään talteen ennen tahdin poistoa
    val siirretty = siirräKertausmerkit(i)
    val tahdit = siirretty.tahdit.toMutableList()
    tahdit.removeAt(i)
    val tulos = siirretty.copy(tahdit = tahdit).siivoaViimeinenRivinvaihto()
    val edellinen = max(0, i - 1)
    // The cursor goes to the end of the previous measure. When i is 0, it goes to the end of the
    // measure that now sits first.
    return tulos to tulos.rajattu(Kohdistin(edellinen, tulos.tahdit[edellinen].tapahtumat.size))
}

/**
 * Katkaisee tahdin kohdistimen kohdasta kahdeksi tahdiksi. Rivinvaihto ja
 * kertauksen loppu siirtyvät jälkimmäiseen tahtiin.
 */
fun Kappale.katkaiseTahti(kohdistin: Kohdistin): Pair<Kappale, Kohdistin> {
    val k = rajattu(kohdistin)
    val nykyinen = tahdit[k.tahti]
    // The split beat is the width sum of the events before the cursor. All other tracks and chords
    // are cut at this beat.
    val jakoisku = iskukohta(k)

    /** Jakoiskun ylittävä tapahtuma jää alkuosaan. */
    fun jaa(raita: List<Tapahtuma>): Pair<List<Tapahtuma>, List<Tapahtuma>> {
        var kohta = 0.0
        var i = 0
        // An event that crosses the split beat stays in the first part. For example, with widths
        // 1.5 and 1.5 and a split beat of 2.0, kohta is 1.5 < 2 after the first event, so both
        // events stay and the second part is empty.
        while (i < raita.size && kohta < jakoisku - 1e-6) {
            kohta += raita[i].leveys
            i++
        }
        return raita.take(i) to raita.drop(i)
    }

    // The first part keeps every other property of the measure but drops the line break and the
    // repeat end, which move to the second part.
    var alku = nykyinen.copy(
        tapahtumat = nykyinen.tapahtumat.take(k.kohta),
        soinnut = nykyinen.soinnut.filter { it.isku < jakoisku - 1e-6 },
        rivinvaihto = null,
        kertausLoppuu = null,
    )
    var loppu = Tahti(
        tapahtumat = nykyinen.tapahtumat.drop(k.kohta),
        soinnut = nykyinen.soinnut
            .filter { it.isku >= jakoisku - 1e-6 }
            .map { Tahdinsointu(it.isku - jakoisku, it.sointu) },
        rivinvaihto = nykyinen.rivinvaihto,
        kertausLoppuu = nykyinen.kertausLoppuu,
        maali = nykyinen.maali,
    )
    // Lisäraidat katkaistaan samasta iskukohdasta
    nykyinen.lisäraidat?.map { jaa(it) }?.let { jaetut ->
        alku = alku.copy(lisäraidat = jaetut.map { it.first })
        // Extra tracks are set only when the measure has them. Otherwise both parts keep their own
        // default.
        loppu = loppu.copy(lisäraidat = jaetut.map { it.second })
    }
    val tahdit = tahdit.toMutableList()
    tahdit[k.tahti] = alku
    tahdit.add(k.tahti + 1, loppu)
    val tulos = copy(tahdit = tahdit).siivoaViimeinenRivinvaihto()
    // The cursor moves to the start of the new second measure.
    return tulos to Kohdistin(k.tahti + 1, 0)
}

/** Vaihtaa tapahtuman korkeuden; tauosta tulee sävel. */
fun Kappale.vaihdaKorkeus(tahti: Int, indeksi: Int, korkeus: Korkeus): Kappale {
    // An index out of range at either level returns the song unchanged.
    val tapahtuma = tahdit.getOrNull(tahti)?.tapahtumat?.getOrNull(indeksi) ?: return this
    return when (tapahtuma) {
        is Sävel -> korvaaTapahtuma(tahti, indeksi, tapahtuma.korkeudella(korkeus))
        is Tauko -> {
            // Tauko muuttuu säveleksi ja kappale kuvionuotiksi
            copy(laji = Kappalelaji.kuvionuotti)
                .korvaaTapahtuma(
                    tahti,
                    indeksi,
                    Sävel(
                        korkeus.sävelnimi,
                        korkeus.oktaavi,
                        korkeus.etumerkki,
                        tapahtuma.kesto,
                        tapahtuma.pisteellinen,
                        tapahtuma.tavu,
                        tapahtuma.tavuJatkuu,
                    ),
                )
        }
    }
}

/** Vaihtaa tapahtuman keston sekä pisteellisyyden ja tasaa tahdin perässä olevilla tauoilla. */
fun Kappale.vaihdaKesto(tahti: Int, indeksi: Int, kesto: Kesto, pisteellinen: Boolean): Kappale {
    // The old width is taken before the replacement, because tasaa needs both widths to know the
    // direction of the change.
    val tapahtuma = tahdit.getOrNull(tahti)?.tapahtumat?.getOrNull(indeksi) ?: return this
    val vanha = tapahtuma.leveys
    val uusi = when (tapahtuma) {
        is Sävel -> tapahtuma.copy(kesto = kesto, pisteellinen = pisteellinen)
        is Tauko -> tapahtuma.copy(kesto = kesto, pisteellinen = pisteellinen)
    }
    return korvaaTapahtuma(tahti, indeksi, uusi).tasaa(tahti, indeksi, vanha)
}

/**
 * Tasaa tahdin keston muutoksen jälkeen: pidentynyt tapahtuma syö perässä
 * olevia taukoja tahdin ylityksen verran, lyhentynyt lisää perään taukoja
 * tahdin vajeen verran.
 */
private fun Kappale.tasaa(tahti: Int, indeksi: Int, vanha: Double): Kappale {
    var tapahtumat = tahdit[tahti].tapahtumat
    val uusi = tapahtumat[indeksi].leveys
    // ero is measured after the change: positive means overfull, negative means short, in the same
    // units as leveys.
    val ero = tahdit[tahti].kesto - odotettuKesto(tahti)
    when {
        uusi > vanha + 1e-6 -> {
            // Only the overflow the change itself caused is eaten. For example, a 1-wide event
            // becoming 2-wide in a measure expecting 4 gives a duration of 5 and an ero of 1, so
            // one beat of rests is eaten. If the measure was short before the change, the overflow
            // can be 0 and nothing happens.
            val ylitys = min(uusi - vanha, ero)
            if (ylitys <= 1e-6) return this
            val muokattu = tapahtumat.toMutableList()
            // Syllables of the eaten rests join the lengthened event. When the following events
            // are not rests, the measure can stay overfull.
            muokattu.liitäTavut(muokattu.syöTauot(indeksi + 1, ylitys), indeksi)
            tapahtumat = muokattu
        }
        uusi < vanha - 1e-6 -> {
            // Padding covers only the missing part. Shortening a 2-wide event to 1 in a full
            // measure gives an ero of -1, so the shortfall is 1, and rest pieces start at the end
            // of the shortened event.
            val vaje = min(vanha - uusi, -ero)
            if (vaje <= 1e-6) return this
            val muokattu = tapahtumat.toMutableList()
            val alku = muokattu.take(indeksi + 1).sumOf { it.leveys }
            val palat = Pituus.taukopalat(alku, vaje)
            muokattu.addAll(indeksi + 1, palat.map { it.tauko })
            tapahtumat = muokattu
        }
        else -> return this
    }
    val tahdit = tahdit.toMutableList()
    tahdit[tahti] = tahdit[tahti].copy(tapahtumat = tapahtumat)
    return copy(tahdit = tahdit)
}

/** Muuttaa sävelen tauoksi säilyttäen keston ja tavun. Muutoin ei tee mitään. */
fun Kappale.muutaTauoksi(tahti: Int, indeksi: Int): Kappale {
    // Only a note at a valid position changes. A rest or a missing index returns the song
    // unchanged.
    val sävel = tahdit.getOrNull(tahti)?.tapahtumat?.getOrNull(indeksi) as? Sävel
        ?: return this
    return korvaaTapahtuma(
        tahti,
        indeksi,
        Tauko(sävel.kesto, sävel.pisteellinen, sävel.tavu, sävel.tavuJatkuu),
    )
}

/** Siirtää tapahtuman kappaleessa kohdistimen osoittamaan kohtaan. */
fun Kappale.siirräTapahtuma(
    tahdista: Int,
    indeksistä: Int,
    kohdistimeen: Kohdistin,
): Pair<Kappale, Kohdistin> {
    val tapahtuma = tahdit.getOrNull(tahdista)?.tapahtumat?.getOrNull(indeksistä)
        ?: return this to kohdistimeen
    var kohde = kohdistimeen
    // Removing the source shifts the later events in the same measure back by one. A target
    // position of 3 with a source of 1 therefore becomes 2.
    if (kohde.tahti == tahdista && kohde.kohta > indeksistä) {
        kohde = kohde.copy(kohta = kohde.kohta - 1)
    }

    val poistettu = copy(
        tahdit = tahdit.korvattu(
            tahdista,
            tahdit[tahdista].copy(tapahtumat = tahdit[tahdista].tapahtumat.toMutableList().apply {
                removeAt(indeksistä)
            }),
        ),
    )
    // The target is clamped again, because the removal may have shortened the target measure.
    kohde = poistettu.rajattu(kohde)
    val tapahtumat = poistettu.tahdit[kohde.tahti].tapahtumat.toMutableList()
    tapahtumat.add(kohde.kohta, tapahtuma)
    val siirretty = poistettu.copy(
        tahdit = poistettu.tahdit.korvattu(
            kohde.tahti,
            poistettu.tahdit[kohde.tahti].copy(tapahtumat = tapahtumat),
        ),
    )
    // The returned cursor sits right after the moved event.
    return siirretty to Kohdistin(kohde.tahti, kohde.kohta + 1)
}

/** Jakaa tavut järjestyksessä tahdin [tahtiin] tapahtumille; ylijääneet tavut palautetaan. */
fun Kappale.jaaTavut(tavut: List<Tavu>, tahtiin: Int): Pair<Kappale, List<Tavu>> {
    // Syllables are handed out in order, one per event, from a queue.
    val jono = ArrayDeque(tavut)
    val tahdit = tahdit.toMutableList()
    tahdit[tahtiin] = tahdit[tahtiin].copy(
        tapahtumat = tahdit[tahtiin].tapahtumat.map { tapahtuma ->
            val tavu = jono.removeFirstOrNull()
            // Once the queue runs out, each later event gets null text and a false continuation
            // flag, so any older lyrics on it are cleared.
            tapahtuma.tavulla(tavu?.teksti, tavu?.jatkuu == true)
        },
    )
    // Syllables left over are returned so the caller can continue into the next measure.
    return copy(tahdit = tahdit) to jono.toList()
}

/**
 * Replaces one event in one measure, leaving every other measure and event in place.
 */
private fun Kappale.korvaaTapahtuma(tahti: Int, indeksi: Int, tapahtuma: Tapahtuma): Kappale =
    copy(tahdit = tahdit.korvattu(tahti, tahdit[tahti].copy(
        tapahtumat = tahdit[tahti].tapahtumat.korvattu(indeksi, tapahtuma),
    )))

/**
 * Works on a copy, so the receiver list is unchanged. An index out of range throws from set.
 */
private fun <T> List<T>.korvattu(i: Int, arvo: T): List<T> =
    toMutableList().also { it[i] = arvo }

/** Kopio tapahtumasta uusin tavutustiedoin. */
fun Tapahtuma.tavulla(teksti: String?, jatkuu: Boolean): Tapahtuma = when (this) {
    is Sävel -> copy(tavu = teksti, tavuJatkuu = jatkuu)
    is Tauko -> copy(tavu = teksti, tavuJatkuu = jatkuu)
}

/**
 * Pilkkoo [pituus]n mittaisen tauon kohdasta [alku] alkaen paloiksi,
 * jotka eivät ylitä iskurajoja.
 */
fun Pituus.Companion.taukopalat(alku: Double, pituus: Double): List<Pituus> {
    // Rest pieces never cross a whole-beat boundary. From a fractional position, the first piece
    // reaches the next whole beat, and after that each piece is at most 1 long.
    var kohta = alku
    val tulos = ArrayList<Pituus>()
    var jäljellä = pituus
    while (jäljellä > 1e-6) {
        // The 1e-6 keeps a position that is already on a whole beat from counting the next beat as
        // its boundary. At 2.0 the distance is 0, while at 1.5 it is 0.5.
        val rajaan = ceil(kohta - 1e-6) - kohta
        val pala = if (rajaan > 1e-6) min(rajaan, jäljellä) else min(1.0, jäljellä)
        // Each piece is the first length täyttö gives for the wanted piece. If it gives none, the
        // loop stops and the pieces may cover less than pituus.
        val p = täyttö(pala).firstOrNull() ?: break
        tulos += p
        // The position advances by the width actually produced, not by the width requested.
        kohta += p.leveys
        jäljellä -= p.leveys
    }
    return tulos
}

/** Pituuden mittainen tauko. */
val Pituus.tauko: Tapahtuma
    get() = Tauko(kesto, pisteellinen)
