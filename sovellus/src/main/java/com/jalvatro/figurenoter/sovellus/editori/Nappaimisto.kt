/*
 * Turns Compose key-down events into editor actions and returns whether each key was consumed.
 * Undo, redo and line repeat are checked first, then the lyrics and line-split modes,
 * bar-selection shortcuts, Escape, and finally a per-panel dispatch. In the notes panel,
 * Näppäinkartta maps the key to an Editorikomento. That command goes to the selected note through
 * valitunKomento and muuValitunKomento, or else to the cursor through kohdistimenKomento;
 * suoritaKomento sends panel buttons down the same path. In the chords panel, characters build up
 * sointukirjoitus until space or Enter confirms it, and sijoitaKirjoitettu then plays and places
 * the chord. All state changes replace editori.tila with copies or go through the editor's muuta,
 * muutaRaitaa and muutaKohdistimella helpers.
 */
package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint

import com.jalvatro.figurenoter.sovellus.Asetukset
import com.jalvatro.figurenoter.sovellus.FeedbackHolder
import com.jalvatro.figurenoter.ydin.Editorikomento
import com.jalvatro.figurenoter.ydin.Korkeus
import com.jalvatro.figurenoter.ydin.Kohdistin
import com.jalvatro.figurenoter.ydin.Lisäominaisuus
import com.jalvatro.figurenoter.ydin.Näppäin
import com.jalvatro.figurenoter.ydin.Näppäinkartta
import com.jalvatro.figurenoter.ydin.Sävel
import com.jalvatro.figurenoter.ydin.Kesto
import com.jalvatro.figurenoter.ydin.vaihdaKesto
import com.jalvatro.figurenoter.ydin.Oktaavi
import com.jalvatro.figurenoter.ydin.Sointu
import com.jalvatro.figurenoter.ydin.Sävelkirjaimet
import com.jalvatro.figurenoter.ydin.lisääSävel
import com.jalvatro.figurenoter.ydin.lisääTauko
import com.jalvatro.figurenoter.ydin.katkaiseTahti
import com.jalvatro.figurenoter.ydin.poistaEdellinen
import com.jalvatro.figurenoter.ydin.poistaKohdalta
import com.jalvatro.figurenoter.ydin.vaihdaKorkeus
import com.jalvatro.figurenoter.ydin.muutaTauoksi
import com.jalvatro.figurenoter.ydin.melodianJatko
import com.jalvatro.figurenoter.ydin.siirretty
import com.jalvatro.figurenoter.ydin.rajattu
import com.jalvatro.figurenoter.ydin.näkyvissä
import com.jalvatro.figurenoter.ydin.raitatieto
import com.jalvatro.figurenoter.ydin.vaihdaRivinvaihto
import com.jalvatro.figurenoter.ydin.sointu
import com.jalvatro.figurenoter.ydin.poistaSointu

/**
 * Editorin näppäinkäsittely. Komentonäppäin+Z/Y kumoaa ja tekee uudelleen,
 * ⇧+komentonäppäin+R vaihtaa rivin kertauksen, tahtivalinnan pikanäppäimet käsitellään
 * ennen muita, Esc tyhjentää kesken olevan sointukirjoituksen tai poistuu valinnasta,
 * ja muut näppäimet menevät aktiivisen paneelin käsittelyyn.
 * Palauttaa, käsiteltiinkö näppäin tässä.
 */
fun käsitteleNäppäin(
    editori: Editori,
    tapahtuma: KeyEvent,
    kirjaimet: Sävelkirjaimet = Sävelkirjaimet.suomi,
): Boolean {
    // Key-up and other event types return false, so one press acts only once.
    if (tapahtuma.type != KeyEventType.KeyDown) return false
    // Ctrl and Meta count equally as the command key, so each shortcut works with either modifier.
    val komentonäppäin = tapahtuma.isCtrlPressed || tapahtuma.isMetaPressed
    // ⌘Z = kumoa, ⌘⇧Z / ⌘Y = tee uudelleen, kirjoituskentistä riippumatta.
    if (komentonäppäin && tapahtuma.key == Key.Z) {
        // Shift turns command+Z from undo into redo.
        if (tapahtuma.isShiftPressed) editori.teeUudelleen() else editori.kumoa()
        return true
    }
    if (komentonäppäin && tapahtuma.key == Key.Y) {
        editori.teeUudelleen()
        return true
    }
    // ⇧⌘R = rivin kertaus, vain kun kertaukset ovat näkyvissä.
    if (komentonäppäin && tapahtuma.isShiftPressed && tapahtuma.key == Key.R) {
        // If repeats are hidden at the current feature level, the key is left unconsumed.
        if (!näkyvissä(Lisäominaisuus.kertaukset, Asetukset.ominaisuustaso, editori.kappale)) {
            return false
        }
        // Whatever vaihdaRivinKertaus returns becomes the consumed flag.
        return editori.vaihdaRivinKertaus()
    }
    // Sanojen muokkauksen aikana näppäimet jäävät tekstikentälle.
    if (editori.tila.sanatMuokattavana != null) return false
    // Rivijakotilassa käsitellään vain Esc, joka lopettaa rivijakotilan.
    if (editori.tila.rivijakotila) {
        if (tapahtuma.key == Key.Escape) {
            editori.tila = editori.tila.copy(rivijakotila = false)
            return true
        }
        return false
    }
    // Tahtivalinnan pikanäppäimet ennen muita pikanäppäimiä.
    if (tahtienNäppäin(editori, tapahtuma, komentonäppäin)) return true
    // This is a snapshot of the state; later writes build on it unless the state was already
    // replaced.
    val tila = editori.tila
    // Esc tyhjentää kesken olevan sointukirjoituksen.
    if (tapahtuma.key == Key.Escape && tila.paneeli == Paneeli.soinnut && !tila.sointukirjoitus.onTyhjä) {
        editori.tila = tila.copy(sointukirjoitus = tila.sointukirjoitus.tyhjennä())
        return true
    }
    // Esc poistuu valinnasta; kohdistin siirtyy valitun sävelen perään.
    if (tapahtuma.key == Key.Escape) {
        // For example, a selected note at bar 2, index 3 moves the cursor to Kohdistin(2, 4) and
        // clears valittu.
        tila.valittu?.let { v ->
            editori.tila = tila.copy(kohdistin = Kohdistin(v.tahti, v.indeksi + 1), valittu = null)
        }
        // This reads editori.tila, not the snapshot, so the cursor set just above is kept. Escape
        // is consumed even when nothing was selected.
        editori.tila = editori.tila.copy(valinta = null, tahtialue = null)
        return true
    }
    // A key that maps to no Näppäin, such as a modifier with no character, is not consumed.
    val näppäin = näppäin(tapahtuma) ?: return false
    // Pelkkä Ctrl välitetään erikseen.
    val ohjaus = tapahtuma.isCtrlPressed
    return when (tila.paneeli) {
        Paneeli.sävelet -> {
            // Muokkain: meta, alt tai Ctrl muun kuin Enterin kanssa.
            val muokkain = tapahtuma.isMetaPressed || tapahtuma.isAltPressed ||
                (tapahtuma.isCtrlPressed && näppäin != Näppäin.enter)
            // Ctrl+Enter leaves muokkain false and ohjaus true. A key the keymap doesn't know
            // returns false.
            val komento = Näppäinkartta.komento(näppäin, muokkain, ohjaus, tapahtuma.isAltPressed, kirjaimet)
                ?: return false
            // Breaking a bar is refused, not consumed, when that feature is hidden.
            if (komento == Editorikomento.katkaiseTahti && !näkyvissä(
                    Lisäominaisuus.tahdinKatkaisu,
                    Asetukset.ominaisuustaso,
                    editori.kappale,
                )
            ) return false
            // Track changes return vaihdaRaitaa's result directly and never reach the selection or
            // cursor dispatch, which is why kohdistimenKomento ignores raita.
            if (komento is Editorikomento.raita) return editori.vaihdaRaitaa(komento.suunta)
            // valitunKomento returns Unit, which is non-null, so the elvis branch runs only when
            // no note is selected.
            tila.valittu?.let { valinta -> valitunKomento(editori, komento, valinta) }
                ?: kohdistimenKomento(editori, komento)
            // Any mapped command counts as consumed, even if it changed nothing.
            true
        }
        Paneeli.soinnut -> {
            // This uses the same modifier rule as the notes panel, so Ctrl+Enter stays unmodified
            // here too.
            val muokkain = tapahtuma.isMetaPressed || tapahtuma.isAltPressed ||
                (tapahtuma.isCtrlPressed && näppäin != Näppäin.enter)
            sointujenNäppäin(editori, näppäin, muokkain, ohjaus)
        }
    }
}

/**
 * Tahtivalinnan pikanäppäimet: ⇧+vasen/oikea laajentaa valintaa, komentonäppäin+C/X/V/D
 * kopioi, leikkaa, liittää ja monistaa, komentonäppäin+Alt+V liittää lisävalinnalla.
 */
private fun tahtienNäppäin(
    editori: Editori,
    tapahtuma: KeyEvent,
    komentonäppäin: Boolean,
): Boolean {
    // A fresh Tahtikomennot wrapper over the editor is created for each key.
    val komennot = Tahtikomennot(editori)
    // Shift with Left gives -1 and with Right gives +1. Any other Shift key returns false, so
    // shifted characters still reach the panels.
    if (tapahtuma.isShiftPressed && !komentonäppäin && !tapahtuma.isAltPressed) {
        val suunta = when (tapahtuma.key) {
            Key.DirectionLeft -> -1
            Key.DirectionRight -> 1
            else -> return false
        }
        komennot.laajenna(suunta)
        return true
    }
    // Shifted command keys are excluded here; ⇧⌘Z and ⇧⌘R have already been handled above.
    if (komentonäppäin && !tapahtuma.isShiftPressed) {
        val alt = tapahtuma.isAltPressed
        when {
            // Command+Alt+V is the only Alt combination accepted. It is tested before the Alt
            // guard, which makes every other Alt combination unconsumed instead of copying or
            // cutting.
            tapahtuma.key == Key.V && alt -> komennot.liitä(true)
            alt -> return false
            tapahtuma.key == Key.C -> komennot.kopioi()
            tapahtuma.key == Key.X -> komennot.leikkaa()
            tapahtuma.key == Key.V -> komennot.liitä()
            tapahtuma.key == Key.D -> komennot.monista()
            else -> return false
        }
        return true
    }
    return false
}

/**
 * Named keys map to fixed Näppäin values. Any other key becomes the character it produces,
 * converted with toChar, and a code point of 0 gives null.
 */
private fun näppäin(t: KeyEvent): Näppäin? = when {
    t.key == Key.DirectionLeft -> Näppäin.vasen
    t.key == Key.DirectionRight -> Näppäin.oikea
    t.key == Key.DirectionUp -> Näppäin.ylös
    t.key == Key.DirectionDown -> Näppäin.alas
    t.key == Key.Enter || t.key == Key.NumPadEnter -> Näppäin.enter
    t.key == Key.Spacebar -> Näppäin.välilyönti
    t.key == Key.Backspace -> Näppäin.poisto
    t.key == Key.Delete -> Näppäin.eteenpäinPoisto
    else -> t.utf16CodePoint.takeIf { it > 0 }?.let { Näppäin.merkki(it.toChar()) }
}

/** Paneelin komento samaa tietä kuin näppäimistöltä: valitulle sävelelle tai kohdistimeen. */
internal fun suoritaKomento(editori: Editori, komento: Editorikomento) {
    // The elvis works as at the keyboard dispatch: the cursor path runs only when valittu is null.
    editori.tila.valittu?.let { valitunKomento(editori, komento, it) } ?: kohdistimenKomento(editori, komento)
}

private fun kohdistimenKomento(editori: Editori, komento: Editorikomento) {
    val tila = editori.tila
    val a = tila.asetukset
    when (komento) {
        is Editorikomento.sävel -> {
            // The note sounds with the input octave and accidental before it is inserted.
            FeedbackHolder.palaute.soita(Korkeus(komento.sävelnimi, a.oktaavi, a.etumerkki), editori.kappale.raitatieto(tila.raita))
            // muutaKohdistimella supplies the current cursor to the insertion.
            editori.muutaKohdistimella { k, kohdistin -> k.lisääSävel(komento.sävelnimi, asetukset = a, kohdistimeen = kohdistin) }
            // The accidental applies to one note only. It is cleared after each insertion, and the
            // insertion above already read it through a.
            editori.tila = editori.tila.copy(asetukset = editori.tila.asetukset.copy(etumerkki = null))
        }
        Editorikomento.tauko -> editori.muutaKohdistimella { k, kohdistin -> k.lisääTauko(a, kohdistin) }
        is Editorikomento.kesto -> editori.tila = tila.copy(asetukset = a.copy(kesto = komento.kesto))
        // Toggles the dot in the input defaults only; no existing note changes.
        Editorikomento.vaihdaPiste -> editori.tila = tila.copy(asetukset = a.copy(pisteellinen = !a.pisteellinen))
        is Editorikomento.oktaavi -> editori.tila = tila.copy(asetukset = a.siirräOktaavia(komento.määrä))
        is Editorikomento.etumerkki -> {
            // Sama etumerkki uudelleen poistaa sen, muuten uusi korvaa aiemman.
            val uusi = if (a.etumerkki == komento.etumerkki) null else komento.etumerkki
            // Pressing sharp while sharp is armed gives null, and pressing flat while sharp is
            // armed replaces it.
            editori.tila = tila.copy(asetukset = a.copy(etumerkki = uusi))
        }
        is Editorikomento.kohdistin -> {
            val k = editori.raidalla
            // With no cursor, the melody continuation is the starting point. It goes through
            // rajattu before being moved by määrä.
            val kohdistin = (tila.kohdistin ?: k.melodianJatko)
            editori.tila = tila.copy(kohdistin = k.siirretty(k.rajattu(kohdistin), komento.määrä))
        }
        Editorikomento.katkaiseTahti -> editori.muutaKohdistimella { k, kohdistin -> k.katkaiseTahti(kohdistin) }
        Editorikomento.rivinvaihto -> editori.muutaKohdistimella { k, kohdistin -> k.vaihdaRivinvaihto(kohdistin) }
        Editorikomento.poistaEdellinen -> editori.muutaKohdistimella { k, kohdistin -> k.poistaEdellinen(kohdistin) }
        Editorikomento.poistaKohdalta -> editori.muutaKohdistimella { k, kohdistin -> k.poistaKohdalta(kohdistin) }
        // This switches to the chords panel; the selection isn't touched here.
        Editorikomento.vaihdaMoodi -> editori.tila = tila.copy(paneeli = Paneeli.soinnut)
        // Raidan vaihto on käsitelty (ja palattu) jo kutsujassa.
        is Editorikomento.raita -> Unit
    }
}

/**
 * Valitun nuotin komennot: sävel, oktaavi ja etumerkki muuttavat valitun sävelen
 * korkeutta, muut menevät `muuValitunKomento`lle.
 */
private fun valitunKomento(editori: Editori, komento: Editorikomento, v: Sävelvalinta) {
    // k is the current track's view, as used by all the selection commands.
    val k = editori.raidalla
    // An out-of-range bar or index, or an event that is not a Sävel, all give null here.
    val s = k.tahdit.getOrNull(v.tahti)?.tapahtumat?.getOrNull(v.indeksi) as? Sävel
    // An empty or out-of-range slot, or a non-Sävel event, gives null. Then only a note name acts,
    // setting the pitch with the input octave and no accidental argument; other commands go on to
    // muuValitunKomento.
    if (s == null) {
        // Ei säveltä valittuna — vain sävelkomento muuttaa kohdan korkeuden.
        if (komento is Editorikomento.sävel) {
            editori.muutaRaitaa {
                it.vaihdaKorkeus(v.tahti, v.indeksi, Korkeus(komento.sävelnimi, editori.tila.asetukset.oktaavi))
            }
        } else muuValitunKomento(editori, komento, v)
        return
    }
    when (komento) {
        is Editorikomento.sävel -> {
            // The note keeps its own octave and gets no accidental argument. Unlike cursor input,
            // it is played after the change.
            val korkeus = Korkeus(komento.sävelnimi, s.oktaavi)
            editori.muutaRaitaa { it.vaihdaKorkeus(v.tahti, v.indeksi, korkeus) }
            FeedbackHolder.palaute.soita(korkeus, editori.kappale.raitatieto(editori.tila.raita))
        }
        is Editorikomento.oktaavi -> Oktaavi.raaka(s.oktaavi.rawValue + komento.määrä)?.let { uusi ->
            editori.muutaRaitaa { it.vaihdaKorkeus(v.tahti, v.indeksi, Korkeus(s.sävelnimi, uusi, s.etumerkki)) }
            // Oktaavi.raaka returns null when the result is out of range, and then nothing
            // changes. Otherwise the new octave, for example rawValue 4 plus 1 giving 5, also
            // becomes the input default.
            editori.tila = editori.tila.copy(asetukset = editori.tila.asetukset.copy(oktaavi = uusi))
        }
        is Editorikomento.etumerkki -> editori.muutaRaitaa {
            // The same accidental again removes it, and a different one replaces it; the octave is
            // kept.
            it.vaihdaKorkeus(v.tahti, v.indeksi, Korkeus(s.sävelnimi, s.oktaavi, if (s.etumerkki == komento.etumerkki) null else komento.etumerkki))
        }
        else -> muuValitunKomento(editori, komento, v)
    }
}

/** Valitun nuotin muut komennot. */
private fun muuValitunKomento(editori: Editori, komento: Editorikomento, v: Sävelvalinta) {
    val tila = editori.tila
    val k = editori.raidalla
    when (komento) {
        is Editorikomento.kesto -> asetaKesto(editori, komento.kesto, tila.asetukset.pisteellinen)
        // Unlike the cursor path, this edits the selected note.
        Editorikomento.vaihdaPiste -> {
            // The selected note keeps its own length; only its dot is toggled.
            val t = k.tahdit.getOrNull(v.tahti)?.tapahtumat?.getOrNull(v.indeksi)
            // The note keeps its own length, and only the dot is flipped: an undotted quarter
            // becomes a dotted quarter. If no event is found, the input defaults are used.
            asetaKesto(editori, t?.kesto ?: tila.asetukset.kesto, !(t?.pisteellinen ?: tila.asetukset.pisteellinen))
        }
        // Turns the selected event into a rest in place.
        Editorikomento.tauko -> editori.muutaRaitaa { it.muutaTauoksi(v.tahti, v.indeksi) }
        is Editorikomento.kohdistin -> {
            // Nuolinäppäimet valinnassa liikuttavat valintaa nuotilta nuotille.
            val uusi = k.siirretty(Kohdistin(v.tahti, v.indeksi), komento.määrä)
            // The move is computed from the selection as a cursor. A target bar that doesn't exist
            // clears the selection.
            val tahti = k.tahdit.getOrNull(uusi.tahti)
            if (tahti == null) editori.tila = tila.copy(valittu = null)
            else {
                // The index is clamped to the last event; for example kohta 5 in a bar of 3 events
                // selects index 2. An empty bar gives 0, which fails the check below, so the
                // selection stays.
                val i = uusi.kohta.coerceAtMost((tahti.tapahtumat.size - 1).coerceAtLeast(0))
                if (i in tahti.tapahtumat.indices) {
                    editori.tila = tila.copy(valittu = Sävelvalinta(uusi.tahti, i))
                }
            }
        }
        Editorikomento.poistaEdellinen, Editorikomento.poistaKohdalta -> {
            // Both delete keys remove the selected event itself, not the one before it, and the
            // supplied cursor is ignored.
            editori.muutaKohdistimella { kk, _ -> kk.poistaKohdalta(Kohdistin(v.tahti, v.indeksi)) }
            editori.tila = editori.tila.copy(valittu = null)
        }
        Editorikomento.katkaiseTahti -> {
            // The cursor is put just after the selected note before the break. This order matters,
            // because muutaKohdistimella reads the cursor set here, so the bar splits after that
            // note.
            editori.tila = tila.copy(kohdistin = Kohdistin(v.tahti, v.indeksi + 1), valittu = null)
            editori.muutaKohdistimella { kk, kohdistin -> kk.katkaiseTahti(kohdistin) }
        }
        // Line breaks apply to the whole piece, keyed by the selected note's bar.
        Editorikomento.rivinvaihto -> editori.muuta { it.vaihdaRivinvaihto(v.tahti) }
        // Leaving for the chords panel drops the note selection.
        Editorikomento.vaihdaMoodi -> editori.tila = tila.copy(valittu = null, paneeli = Paneeli.soinnut)
        is Editorikomento.sävel, is Editorikomento.oktaavi, is Editorikomento.etumerkki, is Editorikomento.raita -> Unit
    }
}

/** Asettaa valitun sävelen keston ja pisteen; ne jäävät myös syötön oletukseksi. */
private fun asetaKesto(editori: Editori, kesto: Kesto, pisteellinen: Boolean) {
    // Only a selected note is changed; without a selection, nothing happens.
    val v = editori.tila.valittu ?: return
    editori.muutaRaitaa { it.vaihdaKesto(v.tahti, v.indeksi, kesto, pisteellinen) }
    // The chosen length and dot also become the defaults for the next input.
    editori.tila = editori.tila.copy(asetukset = editori.tila.asetukset.copy(kesto = kesto, pisteellinen = pisteellinen))
}

/** Soinnut-paneelin näppäimet: vaakanuolet siirtävät valintaa, merkit kirjoittavat soinnun. */
private fun sointujenNäppäin(
    editori: Editori,
    näppäin: Näppäin,
    muokkain: Boolean,
    ohjaus: Boolean,
): Boolean {
    val tila = editori.tila
    val k = editori.kappale
    // Ctrl+Enter vaihtaa rivinvaihdon valitun tahdin kohdalla.
    if (ohjaus && näppäin == Näppäin.enter) {
        // With no selection, or a selection outside the piece's bars, Ctrl+Enter is not consumed.
        tila.valinta?.let { valinta ->
            if (valinta.tahti in k.tahdit.indices) {
                editori.muuta { it.vaihdaRivinvaihto(valinta.tahti) }
                return true
            }
        }
        return false
    }
    // Ilman muokkainta merkki menee sointukirjoitukseen, jos se kelpaa.
    if (!muokkain && näppäin is Näppäin.merkki) {
        // lisää returns the new text and whether the character was accepted. A rejected character
        // falls through to the checks below.
        val (kirjoitus, otettu) = tila.sointukirjoitus.lisää(näppäin.merkki)
        if (otettu) {
            editori.tila = tila.copy(sointukirjoitus = kirjoitus)
            return true
        }
    }
    // While text is pending, arrow keys still fall through to move the selection.
    if (!tila.sointukirjoitus.onTyhjä) {
        // Kesken oleva kirjoitus: välilyönti ja Enter vahvistavat, poisto poistaa
        // merkin ja muut merkit jäävät käyttämättä.
        when (näppäin) {
            Näppäin.välilyönti, Näppäin.enter -> {
                // vahvista returns the emptied text and the parsed chord, which may be null. A
                // null chord places nothing, but the key is still consumed.
                val (kirjoitus, sointu) = tila.sointukirjoitus.vahvista()
                editori.tila = tila.copy(sointukirjoitus = kirjoitus)
                sointu?.let { sijoitaKirjoitettu(editori, it) }
                return true
            }
            Näppäin.poisto -> {
                // Only the shortened text from poista's pair is used.
                editori.tila = tila.copy(sointukirjoitus = tila.sointukirjoitus.poista().first)
                return true
            }
            is Näppäin.merkki -> return true
            else -> Unit
        }
    }
    when {
        näppäin == Näppäin.vasen || näppäin == Näppäin.oikea -> {
            // Right gives +1, and Left gives -1.
            val suunta = when {
                näppäin == Näppäin.oikea -> 1
                else -> -1
            }
            val valinta = tila.valinta
            // With no selection, either arrow selects bar 0 at beat 0.0; otherwise paikka steps on
            // the beat grid from Asetukset.
            val uusi = valinta?.let { k.paikka(it, suunta, Asetukset.iskuruudukko) }
                ?: Paikkavalinta(0, 0.0)
            editori.tila = tila.copy(valinta = uusi)
            return true
        }
        näppäin == Näppäin.enter -> {
            // Enter vie valitun paikan tahdin tilaan.
            val valinta = tila.valinta ?: return false
            // Setting sanatMuokattavana hands later keys to the text field, because
            // käsitteleNäppäin then returns false early.
            editori.tila = tila.copy(sanatMuokattavana = valinta.tahti)
            return true
        }
        näppäin == Näppäin.poisto || näppäin == Näppäin.eteenpäinPoisto -> {
            // Poistaa valitun sointukohdan soinnun.
            val valinta = tila.valinta ?: return false
            // Deleting is not consumed when the bar is out of range or holds no chord at that
            // beat.
            if (valinta.tahti !in k.tahdit.indices || k.sointu(valinta.tahti, valinta.isku) == null) return false
            editori.muuta { it.poistaSointu(valinta.tahti, valinta.isku) }
            return true
        }
        // 'm' reaches this branch only when chord text is empty and lisää rejected the character,
        // since pending text swallows every character above.
        näppäin is Näppäin.merkki && !muokkain && (näppäin.merkki == 'm' || näppäin.merkki == 'M') -> {
            // M = takaisin sävelpaneeliin.
            editori.vaihdaPaneeli(Paneeli.sävelet)
            return true
        }
        else -> return false
    }
}

/** Soittaa kirjoitetun soinnun ja sijoittaa sen valintaan tai, ilman valintaa,
 *  sijoittelutavan oletuspaikkaan; muuten ei mitään. */
internal fun sijoitaKirjoitettu(editori: Editori, sointu: Sointu) {
    // The chord always sounds, even when there is nowhere to place it.
    FeedbackHolder.palaute.soita(sointu)
    // The selection comes first. Without one, the placement mode's default beat in bar 0 is used;
    // if that is null too, the function returns without placing anything.
    val valinta = editori.tila.valinta
        ?: editori.sijoittelutapa.sijoitusIlmanValintaa?.let { Paikkavalinta(0, it) }
        ?: return
    editori.sijoitaSointu(sointu, valinta)
}
