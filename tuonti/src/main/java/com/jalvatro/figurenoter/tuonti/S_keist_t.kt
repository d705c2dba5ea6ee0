package com.jalvatro.figurenoter.tuonti

/**
 * Pilkkoo tunnistetut sanat säkeistöiksi: löytää sarakkeen alussa olevat numerot ("2.", "3." ...)
 * ja kerää niiden jälkeiset rivit samasta sarakkeesta.
 */
object Säkeistöt {

    data class Säkeistö(val numero: Int, val teksti: String)

    fun etsi(sanat: List<Tekstintunnistus.Sana>): List<Säkeistö> {
        data class Alku(val numero: Int, val rivi: Int, val vasen: Double)

        val rivit = Tekstintunnistus.riveiksi(sanat)
        if (rivit.isEmpty()) return emptyList()

        // 1) Säkeistön alut: sarakkeen alussa oleva numero ("3.").
        val alut = mutableListOf<Alku>()
        rivit.forEachIndexed { r, rivi ->
            rivi.sanat.forEachIndexed { i, s ->
                val n = säkeistönNumero(s.teksti) ?: return@forEachIndexed
                // Only numbers 2–30 open a verse, so "1." and larger numbers up to 99 that the
                // pattern accepts are ignored.
                if (n !in 2..30) return@forEachIndexed
                val edellinen = if (i > 0) rivi.sanat[i - 1] else null
                val sarakkeenAlku =
                    edellinen == null || s.vasen - edellinen.oikea > s.korkeus * 1.5
                if (sarakkeenAlku) alut.add(Alku(n, r, s.vasen))
            }
        }

        // 2) Kerää jokaisen säkeistön teksti alas saman sarakkeen riveiltä.
        val tulos = mutableListOf<Säkeistö>()
        for (alku in alut) {
            val marginaali = rivit[alku.rivi].korkeus
            // Oikea raja = seuraavan samalla rivillä alkavan säkeistön kohta (tai ei rajaa).
            val oikeaRaja = alut
                .filter { it.rivi == alku.rivi && it.vasen > alku.vasen }
                .minOfOrNull { it.vasen } ?: 2.0

            val rivitTekstinä = mutableListOf<String>()
            for (r in alku.rivi until rivit.size) {
                if (r > alku.rivi) {
                    // Pysähdy, jos rivien väli on yli 2,2 rivin korkeutta.
                    if (rivit[r - 1].keskiY - rivit[r].keskiY > rivit[r].korkeus * 2.2) break
                    // Pysähdy, jos tällä rivillä alkaa uusi säkeistö saman sarakkeen kohdalla
                    // (sama ehto, jolla sanat valitaan sarakkeeseen).
                    val uusi = alut.any {
                        it.rivi == r && it.vasen >= alku.vasen - marginaali &&
                            it.vasen < oikeaRaja - marginaali
                    }
                    if (uusi) break
                }
                val rivinSanat = rivit[r].sanat
                val osa = rivinSanat
                    .filter { it.vasen >= alku.vasen - marginaali && it.vasen < oikeaRaja - marginaali }
                    .map { it.teksti }
                    .toMutableList()
                if (r == alku.rivi && osa.isNotEmpty()) {
                    // Poista ensimmäisen sanan alusta numero ja sitä seuraava merkki ("3." → "").
                    osa[0] = osa[0].dropWhile { onNumero(it) }.drop(1)
                    if (osa[0].isEmpty()) osa.removeAt(0)
                }
                // An empty column ends the verse only below the start row; an empty start row is
                // kept and trimmed away below.
                if (osa.isEmpty() && r > alku.rivi) break
                rivitTekstinä.add(osa.joinToString(" "))
            }

            val teksti = rivitTekstinä.joinToString("\n").trim()
            if (teksti.isNotEmpty()) tulos.add(Säkeistö(alku.numero, teksti))
        }
        /**
         * sortedBy is stable, so verses sharing a number keep their row order.
         */
        return tulos.sortedBy { it.numero }
    }

    /** Palauttaa sanan alussa olevan numeron, jos sitä seuraa piste ("3."). */
    internal fun säkeistönNumero(sana: String): Int? {
        val mu = numerokaava.find(sana) ?: return null
        return mu.groupValues[1].toIntOrNull()
    }

    // Yksi tai kaksi numeroa ja piste sanan alussa.
    private val numerokaava = Regex("^(\\d{1,2})\\.")

    private fun onNumero(c: Char): Boolean =
        c.category == CharCategory.DECIMAL_DIGIT_NUMBER ||
            c.category == CharCategory.LETTER_NUMBER ||
            c.category == CharCategory.OTHER_NUMBER
}
