/*
 * Routes each MIDI message through the midisyöte state machine and applies its result to the
 * score. Release messages get audio feedback first, and nothing else happens while lyrics are
 * being edited. When a chord begins to be held, the insertion point is saved in soinnunPaikka so
 * the finished chord lands where input started. A single note either repitches the selected note
 * or is added at the cursor. A finished chord goes either to the stored point (split mode) or to
 * the selection or placement default.
 */
package com.jalvatro.figurenoter.sovellus.editori

import com.jalvatro.figurenoter.sovellus.Ääni
import com.jalvatro.figurenoter.ydin.Askelsyöttö
import com.jalvatro.figurenoter.ydin.Kohdistin
import com.jalvatro.figurenoter.ydin.MidiViesti
import com.jalvatro.figurenoter.ydin.Midisyöte
import com.jalvatro.figurenoter.ydin.Midisyöttötila
import com.jalvatro.figurenoter.ydin.asetaSointuSyöttökohtaan
import com.jalvatro.figurenoter.ydin.kesto
import com.jalvatro.figurenoter.ydin.lisääSävel
import com.jalvatro.figurenoter.ydin.melodianJatko
import com.jalvatro.figurenoter.ydin.odotettuKesto
import com.jalvatro.figurenoter.ydin.raitatieto
import com.jalvatro.figurenoter.ydin.syöttökohta
import com.jalvatro.figurenoter.ydin.vaihdaKorkeus

/**
 * Käsittelee midi-viestin: yksittäinen sävel lisätään tai sen korkeus
 * vaihdetaan, valmis sointu sijoitetaan kappaleeseen.
 */
fun Editori.midiViesti(viesti: MidiViesti) {
    // Release feedback comes before the lyrics check, so it is heard even during lyrics editing.
    if (viesti is MidiViesti.ylös) {
        Ääni.palaute.nostettu(viesti.midi)
    }
    // Sanojen muokkauksen aikana midisyötettä ei käsitellä.
    if (tila.sanatMuokattavana != null) return

    // The pending state before processing is kept so that the switch from idle to pending can be
    // detected below.
    val oliKesken = midisyöte.sointuKesken
    val tulos = midisyöte.käsittele(viesti)

    // Soinnun alkaessa muistetaan paikka, johon se myöhemmin sijoitetaan.
    if (!oliKesken && midisyöte.sointuKesken) {
        val raita = raidalla
        // Without a cursor, input continues from the melody continuation point.
        val paikka = tila.kohdistin ?: raita.melodianJatko
        val kohta = raita.syöttökohta(paikka)
        // Täyden viimeisen tahdin lopusta sointu siirtyy seuraavan tahdin alkuun.
        val viimeisessäPaikassa = kohta.tahti == raita.tahdit.lastIndex &&
            kohta.kohta == raita.tahdit[kohta.tahti].tapahtumat.size
        // The 1e-6 tolerance absorbs floating-point rounding. For example, at the end of last bar
        // 3, whose duration reaches the expected value, the chord goes to Kohdistin(4, 0).
        val tahtiTäynnä = viimeisessäPaikassa &&
            raita.tahdit[kohta.tahti].kesto >= raita.odotettuKesto(kohta.tahti) - 1e-6
        soinnunPaikka = if (tahtiTäynnä) Kohdistin(kohta.tahti + 1, 0)
        else kohta
    }

    when (val t = tulos) {
        is Midisyöte.Tulos.sävel -> {
            // A note that cannot be spelled in the key is ignored, with no sound and no edit.
            val korkeus = Askelsyöttö.korkeus(t.midi, kappale.sävellaji).getOrNull() ?: return
            Ääni.palaute.painettu(t.midi, kappale.raitatieto(tila.raita))
            // Valitun sävelen korkeus vaihdetaan, muuten lisätään uusi sävel.
            val valinta = tila.valittu
            if (valinta != null) {
                muutaRaitaa { it.vaihdaKorkeus(valinta.tahti, valinta.indeksi, korkeus) }
            } else {
                tila = tila.copy(paneeli = Paneeli.sävelet)
                muutaKohdistimella { rivi, paikka -> rivi.lisääSävel(korkeus.sävelnimi,
                    korkeus.oktaavi, korkeus.etumerkki, tila.asetukset, paikka) }
            }
        }
        is Midisyöte.Tulos.sointu -> {
            Ääni.palaute.soita(t.sointu, false)
            if (midisyöte.tila == Midisyöttötila.jaettu) {
                val raita = raidalla
                // If no start position was saved, it is computed now; clearing it lets the next
                // chord save a fresh one.
                val paikka = soinnunPaikka ?: raita.syöttökohta(tila.kohdistin ?: raita.melodianJatko)
                soinnunPaikka = null
                val raitaNumero = tila.raita
                muuta { kappale -> kappale.asetaSointuSyöttökohtaan(
                    t.sointu, raitaNumero, paikka) }
            } else {
                // The selection wins; otherwise the placement mode's default is wrapped as
                // Paikkavalinta(0, …). With neither, the chord is dropped.
                val paikka = tila.valinta ?: sijoittelutapa.sijoitusIlmanValintaa
                    ?.let { Paikkavalinta(0, it) } ?: return
                // A selected bar outside the score's bars is ignored.
                if (paikka.tahti !in kappale.tahdit.indices) return
                sijoitaSointu(t.sointu, paikka)
                tila = tila.copy(paneeli = Paneeli.soinnut)
            }
        }
        // Messages that produce no result leave the score unchanged.
        null -> Unit
    }
}
