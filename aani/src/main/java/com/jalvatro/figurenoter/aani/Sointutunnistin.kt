/*
 * Turns a sample source into a chord analysis by reading the source twice: first to estimate
 * tuning, then with a chromagram tuned by that estimate to collect frames. Beats either come from
 * the caller's list, aligned to the frames, or are detected from the frames. Progress runs 0–0.45
 * over the first pass and 0.45–0.9 over the second, then reaches 1.0. Cancellation is polled for
 * every chunk and once more before the beat work.
 */
package com.jalvatro.figurenoter.aani

/**
 * Julkinen sisääntulo — ajaa kromagrammin, viritysarvion ja iskujen
 * tunnistuksen yhdeksi [Sointuanalyysi]-tulokseksi.
 */
object Sointutunnistin {

    /** Näytteenottotaajuus (Hz). */
    const val näytetaajuus: Double = 22050.0

    /** Lyhin analysoitava kesto sekunteina. */
    const val lyhinKesto: Double = 4.0

    /** Pisin analysoitava kesto sekunteina. */
    const val pisinKesto: Double = 600.0

    /**
     * Ajaa kaksi lähteen läpikäyntiä (ensimmäinen virityksen arviointia
     * varten, toinen pääkromagrammia), tunnistaa iskut ja tempon ellei
     * [iskut]-listassa ole vähintään kahta iskua, ja palauttaa
     * [Sointuanalyysi]-tuloksen.
     */
    fun analysoi(
        lähde: Näytelähde,
        iskut: List<Double>? = null,
        viive: Double = 0.0,
        peruttu: () -> Boolean = { false },
        edistyminen: (Double) -> Unit = {}
    ): Sointuanalyysi {
        lähde.kesto?.let { kesto ->
            if (kesto > pisinKesto) throw Aanivirhe.liianPitkä(kesto)
            if (kesto < lyhinKesto) throw Aanivirhe.liianLyhyt
        }
        // When the source reports no duration, progress is scaled against pisinKesto, which is 600
        // × 22050 = 13,230,000 samples. The minOf clamps keep any overshoot inside each pass's
        // band.
        val arvioituYhteensä = (lähde.kesto ?: pisinKesto) * näytetaajuus
        var läpikäytyNäytteet = 0.0

        // Ensimmäinen läpikäynti — vain viritysarvio
        val viritysanalysoija = Kromagrammi()
        lähde.lue { pala ->
            if (peruttu()) throw Aanivirhe.peruttu
            viritysanalysoija.syötä(pala)
            läpikäytyNäytteet += pala.size
            edistyminen(minOf(0.45, 0.45 * läpikäytyNäytteet / arvioituYhteensä))
        }
        viritysanalysoija.lopeta()
        val viritys = viritysanalysoija.viritysarvio.senttejä

        // Toinen läpikäynti — viritetty pääkromagrammi
        val analysoija = Kromagrammi(Kromagrammi.Asetukset().viritys(viritys))
        var kehykset = mutableListOf<Kehys>()
        läpikäytyNäytteet = 0.0
        lähde.lue { pala ->
            if (peruttu()) throw Aanivirhe.peruttu
            kehykset.addAll(analysoija.syötä(pala))
            läpikäytyNäytteet += pala.size
            edistyminen(minOf(0.9, 0.45 + 0.45 * läpikäytyNäytteet / arvioituYhteensä))
        }
        kehykset.addAll(analysoija.lopeta())

        // Duration is checked again from the frame count, so the length limits still apply when
        // the source gave no duration and the first check was skipped.
        val kesto = kehykset.size * analysoija.kehysväli
        if (kesto > pisinKesto) throw Aanivirhe.liianPitkä(kesto)
        if (kesto < lyhinKesto) throw Aanivirhe.liianLyhyt
        // The analysis is rejected as silent only when every frame has energy below 1e-10.
        if (kehykset.all { it.energia < 1e-10f }) throw Aanivirhe.hiljainen

        if (peruttu()) throw Aanivirhe.peruttu

        // Two or more beats are needed to get a tempo from their span. For example, 5 beats from
        // 1.0 s to 3.0 s give 60 × 4 / 2 = 120 BPM.
        val (lopulliset_iskut, tempo) = if (iskut != null && iskut.size > 1) {
            val siirtymä = Iskuntunnistus.sovita(iskut, kehykset, analysoija.kehysväli, viive)
            // Shifted beats that land at or beyond the analysed duration are dropped. The tempo
            // below still uses the unshifted span.
            val iskutS2 = iskut.map { it + siirtymä }.filter { it < kesto }
            val sekunnitValissä = iskut.last() - iskut.first()
            val tempoBpm = 60.0 * (iskut.size - 1) / sekunnitValissä
            iskutS2 to tempoBpm
        } else {
            val raakatempo = Iskuntunnistus.tunnista(kehykset, analysoija.kehysväli)
            raakatempo.iskut to raakatempo.tempo
        }

        edistyminen(1.0)
        return Sointuanalyysi(
            kehykset,
            analysoija.kehysväli,
            lopulliset_iskut,
            tempo,
            viritys
        )
    }
}
