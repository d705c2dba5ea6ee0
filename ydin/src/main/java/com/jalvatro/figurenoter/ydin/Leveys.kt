package com.jalvatro.figurenoter.ydin

import kotlin.math.ceil
import kotlin.math.max

/**
 * Elementtien leveyksien laskenta nuotinnoksen taitossa.
 */
class Leveys(val mittari: Tekstimittari = Merkkiarvio(), val tavuKoko: Double = 13.0) {
    companion object {
        /** Pienin ruudukon yksikkö. */
        const val pieninYksikkö = 18.0
        const val pieninTavuKoko = 10.0
    }

    /** Tämä mittari annetulla tavukoolla. */
    fun koolla(tavuKoko: Double) = Leveys(mittari, tavuKoko)

    /**
     * Tavun leveys tavukoossa [tavuKoko].
     * @param tavu tavu, tai `null`, jos ei tekstiä
     * @param jatkuu jatkuuko tavu tavuviivalla, mikä kasvattaa leveyttä
     * @return leveys väleineen. Nolla, jos ei tekstiä.
     */
    fun tavunLeveys(tavu: String?, jatkuu: Boolean): Double {
        if (tavu.isNullOrEmpty()) return 0.0
        val tyhjä = 4.0
        val viivaTila = if (jatkuu) 2.0 else 0.0
        // Widths are measured at base size 13 and scaled, so a 26-wide syllable at size 10 takes
        // 26*10/13 = 20, plus 4 spacing, plus 2 with a hyphen.
        return mittari.leveys(tavu, Tekstityyli.tavu) * tavuKoko / 13.0 + tyhjä + viivaTila
    }

    /** Tekstin leveys tavukoossa [tavuKoko]. */
    fun tekstinLeveys(teksti: String) = mittari.leveys(teksti, Tekstityyli.tavu) * tavuKoko / 13.0

    /** Sointunimen tilantarve väleineen. */
    fun sointunimenTarve(nimi: String) = mittari.leveys(nimi, Tekstityyli.sointu) + 8.0

    /** Sointunimen leveys, vähintään 30. */
    fun sointunimenLeveys(sointu: Sointu): Double {
        // Short or empty names still reserve 30.
        return max(30.0, sointunimenTarve(sointu.nimi))
    }

    /** Sointunimi ja merkittävät poikkeussävelet. */
    fun sointuruudunLeveys(sointu: Sointu) = sointunimenLeveys(sointu) +
        sointu.merkittävätPoikkeussävelet.size * 11.0

    /** Sointuruutu sekä perään tulevat lisäsävelet ja basso. */
    fun sointulaatikonLeveys(sointu: Sointu): Double {
        // Each extra note and the bass add 10, so two extras plus a bass add 30.
        val perässä = sointu.lisäsävelet.size + (if (sointu.basso == null) 0 else 1)
        return sointuruudunLeveys(sointu) + perässä * 10.0
    }

    /** Tahdin yksikkö, jolla jokainen tavu mahtuu tapahtumansa leveyteen, vähintään [alkaen]. */
    private fun tavujenTarve(tahti: Tahti, alkaen: Double): Double {
        var tarve = alkaen
        for (tapahtuma in tahti.tapahtumat) {
            val leveys = tavunLeveys(tapahtuma.tavu, tapahtuma.tavuJatkuu)
            if (leveys != 0.0) {
                // Unit needed so the syllable fits the event's width in units: a 50-wide syllable
                // over 2 units needs a unit of 25. Empty syllables are skipped.
                tarve = max(tarve, leveys / tapahtuma.leveys)
            }
        }
        // Rounded up to a whole unit, so 25.2 becomes 26.
        return ceil(tarve)
    }


    /**
     * Ruudukon yksiköt tahdeittain: kaikille tahdeille sama yksikkö, joka riittää jokaisen tahdin tavuille.
     */
    fun ruudukonYksiköt(kappale: Kappale): List<Double> {
        // Chord sheets ignore syllables and use a fixed 34 per measure.
        if (kappale.laji == Kappalelaji.sointulehti) {
            return kappale.tahdit.map { 34.0 }
        }
        // The widest measure sets one shared unit, never below 34. An empty measure list gives an
        // empty result.
        val yhteinen =
            kappale.tahdit.map { tavujenTarve(it, 34.0) }.fold(34.0, ::max)
        return kappale.tahdit.map { yhteinen }
    }

    /** Vähimmäisyksiköt tahdeittain tavujen tarpeen mukaan. */
    fun vähimmäisYksiköt(kappale: Kappale): List<Double> {
        if (kappale.laji == Kappalelaji.sointulehti) {
            return kappale.tahdit.map { 18.0 }
        }
        return kappale.tahdit.map { tavujenTarve(it, 18.0) }
    }


    /** Sointulehden tavujen leveydet tahdeittain. Muille kappaleille tyhjät listat. */
    fun tavuleveydet(kappale: Kappale): List<List<Double>> {
        // One empty list per measure keeps indices aligned with the measures.
        if (kappale.laji != Kappalelaji.sointulehti) return kappale.tahdit.map { emptyList() }
        return kappale.tahdit.map { tahti ->
            tahti.tapahtumat.map { tavunLeveys(it.tavu, it.tavuJatkuu) }
        }
    }

}
