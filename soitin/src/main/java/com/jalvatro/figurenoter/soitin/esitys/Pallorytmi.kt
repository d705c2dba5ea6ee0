package com.jalvatro.figurenoter.soitin.esitys

import com.jalvatro.figurenoter.ydin.Aikajana
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Sävel
import kotlin.math.min

/**
 * Pallon rytmi: paikat, joissa palloa seurataan — sävelet tai tavut — aikajanan
 * järjestyksessä.
 */
class Pallorytmi(aikajana: Aikajana, kappale: Kappale, seurattava: Seurattava) {

    enum class Seurattava { sävelet, tavut }

    /** Paikat, joiden kohdalle pallo pysähtyy. */
    val kohteet: List<Aikajana.Paikka> = aikajana.paikat.filter { paikka ->
        val tapahtuma = kappale.tahdit.getOrNull(paikka.tahti)?.tapahtumat?.getOrNull(paikka.indeksi) ?: return@filter false
        when (seurattava) {
            Seurattava.sävelet -> tapahtuma is Sävel
            // Events with no syllable or an empty syllable get no stop.
            Seurattava.tavut -> tapahtuma.tavu.isNullOrEmpty().not()
        }
    }

    /**
     * Pallon tila hetkellä [hetkellä]: pallo seisoo paikalla ja hyppää seuraavalle
     * enintään [hypynKesto] ennen sen alkua. Null, jos kohteita ei ole.
     */
    fun pallo(hetkellä: Double): Pallo? {
        val t = hetkellä
        if (kohteet.isEmpty()) return null
        var ala = 0
        var ylä = kohteet.size
        while (ala < ylä) {
            val keski = (ala + ylä) / 2
            // After the loop, ala is the number of targets with alku ≤ t. The 1e-9 margin counts a
            // target starting exactly now as reached. This needs kohteet in ascending alku.
            if (kohteet[keski].alku <= t + 1e-9) ala = keski + 1 else ylä = keski
        }
        if (ala <= 0) return Pallo(0, 0, 0.0)
        val k = ala - 1
        if (k + 1 >= kohteet.size) return Pallo(k, k, 0.0)
        val seuraava = kohteet[k + 1].alku
        // A short gap shortens the jump. For example, with a gap of 0.2 the jump starts at the
        // previous target, and with 0.5 it starts 0.15 after it.
        val hyppy = min(hypynKesto, seuraava - kohteet[k].alku)
        val hypynAlku = seuraava - hyppy
        // Equal start times give hyppy 0, so there is no jump and no division by zero.
        if (hyppy > 0.0 && t > hypynAlku) return Pallo(k, k + 1, min(1.0, (t - hypynAlku) / hyppy))
        return Pallo(k, k, 0.0)
    }

    /**
     * Pallon tila: edellisen ja seuraavan paikan indeksit sekä hypyn edistyminen 0…1.
     * Ennen ensimmäistä paikkaa pallo on paikalla 0.
     */
    data class Pallo(val lähtö: Int, val kohde: Int, val vaihe: Double)

    companion object {
        /** Hypyn enimmäiskesto samoissa aikayksiköissä kuin paikkojen alku. */
        const val hypynKesto: Double = 0.35
    }
}
