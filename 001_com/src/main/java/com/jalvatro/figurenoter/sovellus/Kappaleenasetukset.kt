package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.sovellus.editori.Editori
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kappalelaji
import com.jalvatro.figurenoter.ydin.Kappaleoletukset
import com.jalvatro.figurenoter.ydin.Ominaisuustaso
import com.jalvatro.figurenoter.ydin.Soitin
import com.jalvatro.figurenoter.ydin.Sävellaji
import com.jalvatro.figurenoter.ydin.Tahtilaji
import com.jalvatro.figurenoter.ydin.Transponointivirhe
import com.jalvatro.figurenoter.ydin.asetaKohotahti
import com.jalvatro.figurenoter.ydin.asetaSoitin
import com.jalvatro.figurenoter.ydin.kohotahdinYksikkö
import com.jalvatro.figurenoter.ydin.muutaKuvionuotiksi
import com.jalvatro.figurenoter.ydin.muutaSointulehdeksi
import com.jalvatro.figurenoter.ydin.raidanSoitin
import com.jalvatro.figurenoter.ydin.sävellajissa
import com.jalvatro.figurenoter.ydin.valittavat
import com.jalvatro.figurenoter.ydin.vaihdaTahtilaji
import com.jalvatro.figurenoter.ydin.voiMuuttaaSointulehdeksi
import com.jalvatro.figurenoter.ydin.Tempo
import kotlin.math.roundToInt

/**
 * Kappaleeseen liittyvien asetusten sovellustaso – tempo, tahtilaji, kohotahti, sävellaji,
 * laji ja soitin.
 *
 * Muutokset tehdään editorin kautta, eikä samaa arvoa kirjata uudeksi muokkaukseksi.
 */
object Kappaleenasetukset {
    /** Tempon säätöaskel. */
    const val tempoaskel = 4.0

    /** Kappaleen tempo, tai asetusten tempo, jos kappaleella ei ole omaa. */
    fun tempo(kappale: Kappale): Double = kappale.tempo ?: Asetukset.tempo

    /** Asettaa kappaleen tempon rajattuna. Samaa arvoa ei kirjata muokkaukseksi. */
    fun asetaTempo(
        editori: Editori,
        tempo: Double,
    ) {
        // Clamping comes before the comparison, so a request that clamps to the current tempo
        // records no edit.
        val uusi = Tempo.rajattu(tempo)
        if (editori.kappale.tempo == uusi) return
        editori.muuta { it.copy(tempo = uusi) }
    }

    /**
     * Vaihtaa kappaleen tahtilajin (ks. [vaihdaTahtilaji]). Samaa tahtilajia ei kirjata muokkaukseksi.
     */
    fun asetaTahtilaji(
        editori: Editori,
        tahtilaji: Tahtilaji,
    ) {
        if (editori.kappale.tahtilaji == tahtilaji) return
        editori.muuta { it.vaihdaTahtilaji(tahtilaji) }
    }

    /** Asettaa kohotahdin pituuden. */
    fun asetaKohotahti(
        editori: Editori,
        pituus: Double,
    ) {
        // Exact Double equality decides whether the length is unchanged.
        if (editori.kappale.kohotahti == pituus) return
        editori.muuta { it.asetaKohotahti(pituus) }
    }

    /**
     * Transponoi kappaleen annettuun sävellajiin. Palauttaa false, jos transponointi ei onnistu.
     */
    fun asetaSävellaji(
        editori: Editori,
        sävellaji: Sävellaji,
    ): Boolean {
        // An unchanged key counts as success and records no edit.
        if (editori.kappale.sävellaji == sävellaji) return true
        // The transposed copy is built before muuta, so a Transponointivirhe leaves the song and
        // its edit history untouched.
        val uusi = try {
            editori.kappale.sävellajissa(sävellaji)
        } catch (e: Transponointivirhe) {
            return false
        }
        editori.muuta { uusi }
        return true
    }

    /**
     * Vaihtaa kappaleen lajin. Sointulehdeksi muutetaan vain, jos kappale sen sallii.
     */
    fun asetaLaji(editori: Editori, laji: Kappalelaji) {
        if (editori.kappale.laji == laji) return
        // A refused conversion returns without telling the caller.
        if (laji == Kappalelaji.sointulehti && !editori.kappale.voiMuuttaaSointulehdeksi) return
        // Every kind other than sointulehti goes through muutaKuvionuotiksi.
        editori.muuta { if (laji == Kappalelaji.sointulehti) it.muutaSointulehdeksi() else it.muutaKuvionuotiksi() }
    }

    /** Asettaa ensimmäisen raidan soittimen. */
    fun asetaSoitin(editori: Editori, soitin: Soitin) {
        // Only track 0 is read and changed, and other tracks keep their instruments.
        if (editori.kappale.raidanSoitin(0) == soitin) return
        editori.muuta { it.asetaSoitin(0, soitin) }
    }

    /**
     * Tallentaa kappaleen asetukset oletuksiksi seuraaviin uusiin kappaleisiin.
     */
    fun tallennaOletuksiksi(kappale: Kappale) {
        Uudetkappaleet.tallenna(Kappaleoletukset(kappale, Asetukset.tempo))
    }

    // Kohotahdin nimi murtolukuna tahtilajin kohotahtiyksikön mukaan.
    fun kohotahdinNimi(
        pituus: Double,
        tahtilaji: Tahtilaji,
    ): String {
        val yksikkö = tahtilaji.kohotahdinYksikkö
        // Both parts are rounded to whole numbers, so with a unit of 0.5 a length of 1.5 gives
        // "3/8".
        return "${(pituus / yksikkö).roundToInt()}/${(4 / yksikkö).roundToInt()}"
    }

    // Valittavat tahtilajit; kappaleen oma tahtilaji lisätään loppuun, jos se ei ole valittavien joukossa.
    fun tahtilajit(
        kappale: Kappale,
        taso: Ominaisuustaso = Asetukset.ominaisuustaso,
    ): List<Tahtilaji> = Tahtilaji.valittavat(taso, kappale.tahtilaji) +
        listOfNotNull(kappale.tahtilaji.takeUnless { it in Tahtilaji.valittavat })
}
