package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.ui.geometry.Offset
import com.jalvatro.figurenoter.sovellus.Asetukset
import com.jalvatro.figurenoter.sovellus.nykyinenAlustalaji
import com.jalvatro.figurenoter.sovellus.Alustalaji
import com.jalvatro.figurenoter.sovellus.piirto.napautusalue
import com.jalvatro.figurenoter.ydin.Kappalelaji
import com.jalvatro.figurenoter.ydin.Kohdistin
import com.jalvatro.figurenoter.ydin.Leveys
import com.jalvatro.figurenoter.ydin.rajattu
import com.jalvatro.figurenoter.ydin.sointupaikat
import com.jalvatro.figurenoter.ydin.raitana
import com.jalvatro.figurenoter.ydin.Sijoittelutapa
import com.jalvatro.figurenoter.ydin.sijoitus
import com.jalvatro.figurenoter.ydin.Sointusijoitus
import com.jalvatro.figurenoter.ydin.Sävel
import com.jalvatro.figurenoter.ydin.Tahtiasettelu
import com.jalvatro.figurenoter.ydin.sanat
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Kohdistimen x-paikka tahdissa [t], tai null kun kohdistin ei ole tässä
 * tahdissa sävelpaneelissa ilman valittua säveltä.
 */
private fun Editori.kohdistimenX(t: Tahtiasettelu): Double? {
    val k = tila.kohdistin ?: return null
    // A selected note or another panel hides the cursor, so its x is only computed in the notes
    // panel with nothing selected.
    if (k.tahti != t.indeksi || tila.paneeli != Paneeli.sävelet || tila.valittu != null) return null
    val paikat = t.kaista(tila.raita)?.paikat.orEmpty()
    // A cursor past the last position sits after that position's end, kept 3 inside the bar. For
    // example, last x 100 and width 20 in a bar 110 wide gives min(120, 107) = 107. An empty lane
    // uses the indent.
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
    // Positions anchored to a syllable or a fraction have no beat span, so they get a fixed width
    // of 30.
    if (valinta.sijoitus.tavuankkuri != null || valinta.sijoitus.osuus != null) {
        return Pair(t.x(valinta.sijoitus, mitoitus), 30.0)
    }
    val paikat = sointupaikat(editori.kappale, t.indeksi, Asetukset.iskuruudukko)
    // The 1e-6 margin keeps the selected beat itself from being taken as the next one through
    // rounding.
    val seuraava = paikat.firstOrNull { it > valinta.isku + 1e-6 }
    val alku = t.x(valinta.isku)
    // The last chord position runs to the bar end less 6, and less 8 more when a repeat closes
    // here. A bar 200 wide with a closing repeat ends at 186.
    val loppu = seuraava?.let { t.x(it) } ?: (t.leveys - 6.0 - if (t.kertausLoppuu != null) 8.0 else 0.0)
    // The minimum width of 30 keeps short beats visible and tappable.
    return Pair(alku, max(30.0, loppu - alku))
}

/**
 * Sointusijoitus tahdin pisteessä (x, y) editorin sijoittelutavan mukaan.
 */
fun sijoitusKohdassa(editori: Editori, t: Tahtiasettelu, x: Double, y: Double?): Sointusijoitus = sijoitus(
    editori.kappale, t.indeksi, t, x, y, editori.sijoittelutapa,
    Asetukset.iskuruudukko, 30.0, editori.mitoitus,
)

/**
 * Tahdin iskulla jo olevan soinnun sijoitus, tai pelkkä isku, jos iskulla ei
 * ole sointua.
 */
private fun tallennettuSijoitus(editori: Editori, tahti: Int, isku: Double): Sointusijoitus? {
    val soinnut = editori.kappale.tahdit[tahti].soinnut
    // Beats match within 1e-6 rather than by exact equality.
    val soinnutasku = soinnut.firstOrNull { d -> abs(d.isku - isku) < 1e-6 } ?: return Sointusijoitus(isku)
    return Sointusijoitus(soinnutasku.isku, soinnutasku.tavuankkuri, soinnutasku.osuus)
}

/** Androidilla napautukset tulevat kosketusnäytöltä. */
val kosketusnäyttö: Boolean get() = nykyinenAlustalaji == Alustalaji.android

/**
 * Napautus tahdissa. Sävelkaistalla valitaan sävel tai siirretään kohdistinta,
 * sanarivillä valitaan tavu, sointukaistalla ja muualla valitaan sointupaikka.
 */
fun napautus(editori: Editori, t: Tahtiasettelu, piste: Offset, kosketus: Boolean = kosketusnäyttö) {
    val i = t.indeksi
    val x = piste.x.toDouble()
    val y = piste.y.toDouble()
    editori.tila = editori.tila.copy(valikko = null)
    // Below the bar, only the chord lane height reacts, and taps further down do nothing.
    if (y >= t.korkeus) {
        if (y < t.korkeus + Sointukaista.alas(kosketus)) editori.napautusSointukaistalle(t, x)
        return
    }
    val tila = editori.tila
    val kaista = kaista(t, y)
    if (kaista != null) {
        // Switching track clears the selected note, because its index refers to the previous
        // track.
        if (kaista.raita != tila.raita) {
            val raita = kaista.raita
            // Kohdistin rajataan napautetun raidan melodiaan.
            editori.tila = tila.copy(
                raita = raita,
                kohdistin = tila.kohdistin?.let { editori.kappale.raitana(kaista.raita).rajattu(it) },
                valittu = null,
            )
        }
        // The track switch may have replaced the state, so it is read again.
        val nykyinen = editori.tila
        val paikka = kaista.paikat.firstOrNull { napautusalue(it.tapahtuma, it.x, it.leveys).contains(x) }
        editori.tila = when {
            // Valitun sävelen uusi napautus siirtää kohdistimen sen perään.
            paikka != null && nykyinen.valittu == Sävelvalinta(i, paikka.indeksi) ->
                nykyinen.copy(
                    valinta = null,
                    tavuankkuri = null,
                    kohdistin = Kohdistin(i, paikka.indeksi + 1),
                    valittu = null,
                    paneeli = Paneeli.sävelet,
                )
            // Selecting a note copies its duration and dot into the input settings. Its octave is
            // copied only for a Sävel; otherwise the current octave is kept.
            paikka != null -> nykyinen.copy(
                valinta = null,
                tavuankkuri = null,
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
                tavuankkuri = null,
                kohdistin = Kohdistin(i, kohta(kaista.paikat, x)),
                valittu = null,
                paneeli = Paneeli.sävelet,
            )
        }
        return
    }
    // The lyrics row includes tavuraitaY and excludes sointuraitaY.
    val sanarivillä = y in t.tavuraitaY..<t.sointuraitaY
    val tekstiä = editori.kappale.sanat(i).isNotEmpty()
    val tavunValinta = sanarivillä && editori.sijoittelutapa == Sijoittelutapa.tavulle
        && tekstiä
    // Sointuraidan yläpuolinen suikale kuuluu sointukaistaan.
    if (!tavunValinta && y in t.sointuraitaY - Sointukaista.ylös(kosketus)..<t.sointuraitaY) {
        editori.napautusSointukaistalle(t, x)
        return
    }
    // In a chord sheet bar without lyrics, taps above the chord row do not pick a chord position.
    val tyhjäSointulehti = editori.kappale.laji == Kappalelaji.sointulehti
        && !tekstiä && y < t.sointuraitaY
    if (tavunValinta || (!sanarivillä && !tyhjäSointulehti)) {
        editori.valitseSointupaikka(t, x, y)
    } else {
        // This sets the syllable anchor to this bar and drops the chord selection.
        editori.tila = tila.copy(valinta = null, tavuankkuri = i)
    }
}

/** Sointukaistan napautus valitsee sointupaikan sointuraidan korkeudelta. */
private fun Editori.napautusSointukaistalle(t: Tahtiasettelu, x: Double) {
    tila = tila.copy(valikko = null)
    // The y of 12 falls inside the chord box band, so a lane tap can still hit an existing chord.
    valitseSointupaikka(t, x, t.sointuraitaY + 12.0)
}

/**
 * Valitsee sijoituksen kohdasta (x, y): soinnun laatikosta sen tallennetun
 * sijoituksen, muualta pisteen sijoituksen, ja avaa sointupaneelin.
 */
private fun Editori.valitseSointupaikka(t: Tahtiasettelu, x: Double, y: Double) {
    val i = t.indeksi
    // A box is hit only inside the 24-high chord row, excluding 3 at its top and bottom.
    val laatikko = t.soinnut.firstOrNull { d ->
        x >= d.x && x <= d.x + d.leveys
            && y >= t.sointuraitaY + 3
            && y <= t.sointuraitaY + 24.0 - 3
    }
    val sijoitus = if (laatikko != null) {
        tallennettuSijoitus(this, i, laatikko.isku) ?: sijoitusKohdassa(this, t, x, y)
    } else {
        sijoitusKohdassa(this, t, x, y)
    }
    // Saman paikan uusi napautus poistaa valinnan.
    val uusi = Paikkavalinta(i, sijoitus)
    tila = tila.copy(
        valinta = if (tila.valinta == uusi) null else uusi,
        tavuankkuri = null,
        paneeli = Paneeli.soinnut,
    )
}
