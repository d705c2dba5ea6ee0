package com.jalvatro.figurenoter.sovellus.editori

import com.jalvatro.figurenoter.ydin.Kohdistin
import com.jalvatro.figurenoter.ydin.Tahtialue
import com.jalvatro.figurenoter.ydin.kopioi
import com.jalvatro.figurenoter.ydin.liitä
import com.jalvatro.figurenoter.ydin.liitäKorvaten
import com.jalvatro.figurenoter.ydin.monista
import com.jalvatro.figurenoter.ydin.poistaTahdit

/**
 * Tahtialueen komennot: kopiointi, leikkaus, liittäminen, monistus ja alueen laajennus. Jos
 * [alueena] puuttuu, käytetään [Editori]n tilan tahtialuetta.
 */
class Tahtikomennot(
    private val editori: Editori,
    private val alueena: Tahtialue? = null,
) {
    private val tahteja get() = editori.kappale.tahdit.size

    /** Valittu tahtialue rajattuna kappaleen tahtimäärään. */
    private val valittuAlue get() = (alueena ?: editori.tila.tahtialue)?.rajattu(tahteja)

    /**
     * Komentojen kohdealue: valittu tahtialue tai muuten valinnan, valitun sävelen tai kohdistimen
     * tahti, jos se on kappaleessa.
     */
    val alue: IntRange?
        get() {
            // A selected range takes precedence over every single-bar fallback.
            valittuAlue?.let { return it.alue }
            return with(editori.tila) {
                // Precedence is valinta, then valittu, then kohdistin.
                val tahti = valinta?.tahti ?: valittu?.tahti ?: kohdistin?.tahti
                // A bar outside 0 until tahteja gives null, so commands that need alue do nothing.
                tahti?.takeIf { it in 0 until tahteja }?.let { it..it }
            }
        }

    /**
     * Kohta, johon liitetään: valitun alueen, valinnan tai valitun sävelen tahdin perään, kohdistimen
     * kohdalle tai kappaleen loppuun.
     */
    private val liitoskohta: Int
        get() {
            valittuAlue?.let { return it.alue.last + 1 }
            return with(editori.tila) {
                valinta?.tahti?.let { it + 1 }
                    ?: valittu?.tahti?.let{ it + 1 }
                    ?: kohdistin?.let{ if (it.kohta == 0) it.tahti else it.tahti + 1}
                    ?: tahteja
            }
        }

    /** Kopioi alueen tahdit leikepöydälle. */
    fun kopioi() {
        val tahdit = alue ?: return
        Tahtileikepoyta.kirjoita(editori.kappale.kopioi(tahdit))
    }

    /** Kopioi alueen tahdit leikepöydälle, poistaa ne kappaleesta ja siirtää kohdistimen poistokohtaan. */
    fun leikkaa() {
        val tahdit = alue ?: return
        Tahtileikepoyta.kirjoita(editori.kappale.kopioi(tahdit))
        // tyhjennäValinnat keeps tahtialue, so it is cleared separately before the bars go.
        tyhjennäValinnat()
        editori.tila = editori.tila.copy(tahtialue = null)
        editori.muuta { it.poistaTahdit(tahdit) }
        // Clamped to the last remaining bar, e.g. cutting bars 3..4 of five leaves three, so the
        // cursor goes to bar 2.
        editori.tila = editori.tila.copy(kohdistin = Kohdistin(minOf(tahdit.first, editori.kappale.tahdit.size - 1), 0))
    }

    /**
     * Liittää leikepöydän tahdit liitoskohtaan, tai [korvaten] alueen alusta alkaen, ja valitsee
     * liitetyt tahdit.
     */
    fun liitä(korvaten: Boolean = false) {
        val leike = Tahtileikepoyta.lue() ?: return
        // Replacing starts at the first bar of alue, or at the end of the piece when there is
        // none.
        val kohta = if (korvaten) alue?.first ?: tahteja else liitoskohta
        // Placeholder, overwritten with the range the paste reports inside muuta.
        var uusi = kohta..kohta
        editori.muuta { kappale ->
            val (tulos, kohdealue) = if (korvaten) kappale.liitäKorvaten(leike, kohta) else kappale.liitä(leike, kohta)
            uusi = kohdealue
            tulos
        }
        valitse(uusi)
    }

    /** Monistaa alueen tahdit ja valitsee monistetut tahdit. */
    fun monista() {
        val tahdit = alue ?: return
        var uusi = tahdit
        editori.muuta { kappale ->
            val (tulos, kohdealue) = kappale.monista(tahdit)
            uusi = kohdealue
            tulos
        }
        valitse(uusi)
    }

    /** Laajentaa valinnan [tahtiin] asti säilyttäen ankkurin. */
    fun laajennaTahtiin(tahtiin: Int) {
        // Falls back to the first bar of alue, or to tahtiin itself, giving a one-bar range.
        val ankkuri = valittuAlue?.ankkuri ?: alue?.first ?: tahtiin
        tyhjennäValinnat()
        editori.tila = editori.tila.copy(tahtialue = Tahtialue(ankkuri, tahtiin))
    }

    /** Laajentaa valintaa suuntaan [suunta]. */
    fun laajenna(suunta: Int) {
        // Without a selected range, growth starts from the single fallback bar; with neither,
        // nothing happens.
        val alku = valittuAlue ?: alue?.let { Tahtialue(it) } ?: return
        tyhjennäValinnat()
        editori.tila = editori.tila.copy(tahtialue = alku.laajennettu(suunta, tahteja))
    }

    /** Valitsee tahtialueen [uusi]. */
    private fun valitse(uusi: IntRange) {
        tyhjennäValinnat()
        editori.tila = editori.tila.copy(tahtialue = Tahtialue(uusi))
    }

    /** Tyhjentää muut valinnat ja säilyttää tahtialueen. */
    private fun tyhjennäValinnat() {
        editori.tila =
            editori.tila.copy(
                valinta = null,
                valittu = null,
                kohdistin = null,
                sanatMuokattavana = null,
                tahtialue = alueena ?: editori.tila.tahtialue,
            )
    }
}
