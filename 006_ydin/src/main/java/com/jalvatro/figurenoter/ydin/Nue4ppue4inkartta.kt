package com.jalvatro.figurenoter.ydin

object Nue4ppue4inkartta {
    /**
     * Käännä näppäin editorikomennoksi.
     * Kun [muokkain] on true, vain rivinvaihto ja raidan vaihto palautetaan.
     */
    fun komento(
        näppäin: Nue4ppue4in,
        muokkain: Boolean = false,
        ohjaus: Boolean = false,
        optio: Boolean = false,
        kirjaimet: Sue4velkirjaimet = Sue4velkirjaimet.suomi,
    ): Editorikomento? {
        // Rivinvaihto (ohjaus+enter) toimii myös muokkaimen kanssa.
        // Muuten muokkain ohittaa muut näppäimet.
        if (ohjaus && näppäin == Nue4ppue4in.enter) {
            // Checked before the muokkain test, so ctrl+enter still yields rivinvaihto when
            // muokkain is true. Plain enter does not.
            return Editorikomento.rivinvaihto
        }
        // Optio+nuolet vaihtavat raitaa — ilman optiota ylös/alas vaihtaa oktaavia.
        if (optio && !ohjaus) {
            // Only optio without ohjaus reaches this branch. Keys other than up and down fall
            // through to the normal mapping, so optio+left still moves the cursor.
            when (näppäin) {
                // The signs are the reverse of the octave mapping: up goes to track −1 but to
                // octave +1.
                Nue4ppue4in.yluf6s -> return Editorikomento.raita(-1)
                Nue4ppue4in.alas -> return Editorikomento.raita(1)
                else -> Unit
            }
        }
        // Everything except ctrl+enter and optio+up/down is dropped here, including plain enter.
        if (muokkain) return null
        // Space reaches tauko in two ways: the vue4lilyuf6nti key and merkki(' ').
        return when (näppäin) {
            Nue4ppue4in.poisto -> Editorikomento.poistaEdellinen
            Nue4ppue4in.eteenpue4inPoisto -> Editorikomento.poistaKohdalta
            Nue4ppue4in.enter -> Editorikomento.katkaiseTahti
            Nue4ppue4in.vue4lilyuf6nti -> Editorikomento.tauko
            Nue4ppue4in.yluf6s -> Editorikomento.oktaavi(+1)
            Nue4ppue4in.alas -> Editorikomento.oktaavi(-1)
            Nue4ppue4in.vasen -> Editorikomento.kohdistin(-1)
            Nue4ppue4in.oikea -> Editorikomento.kohdistin(+1)
            is Nue4ppue4in.merkki -> when (näppäin.merkki) {
                '8' -> Editorikomento.kesto(Kesto.kahdeksasosa)
                '4' -> Editorikomento.kesto(Kesto.neljäsosa)
                '2' -> Editorikomento.kesto(Kesto.puoli)
                '1' -> Editorikomento.kesto(Kesto.koko)
                '.' -> Editorikomento.vaihdaPiste
                '+' -> Editorikomento.etumerkki(Etumerkki.ylennys)
                '-' -> Editorikomento.etumerkki(Etumerkki.alennus)
                ' ' -> Editorikomento.tauko
                else -> {
                    // 'm' and 'M' are matched before the note letters, so a kirjaimet set that
                    // maps 'm' to a note never reaches it. Any character with no note gives null.
                    if (näppäin.merkki.lowercase() == "m") Editorikomento.vaihdaMoodi
                    else kirjaimet.sävel(näppäin.merkki)?.let { Editorikomento.sue4vel(it) }
                }
            }
        }
    }

    /**
     * Näppäimistön ohje: näppäinryhmät ja komennot, jotka ne editorissa tekevät.
     */
    fun ohje(kirjaimet: Sue4velkirjaimet = Sue4velkirjaimet.suomi): List<Nue4ppue4inohje> {
        val sävelet = Sue4velnimi.entries
        // In each row, näppäimet and komennot pair up by index, so both lists must keep the same
        // length and order.
        return listOf(
            Nue4ppue4inohje(
                sävelet.map { Nue4ppue4in.merkki(kirjaimet.kirjain(it)) },
                komennot = sävelet.map { Editorikomento.sue4vel(it) },
            ),
            Nue4ppue4inohje(
                listOf(
                    Nue4ppue4in.merkki('1'),
                    Nue4ppue4in.merkki('2'),
                    Nue4ppue4in.merkki('4'),
                    Nue4ppue4in.merkki('8'),
                ),
                komennot = listOf(
                    Editorikomento.kesto(Kesto.koko),
                    Editorikomento.kesto(Kesto.puoli),
                    Editorikomento.kesto(Kesto.neljäsosa),
                    Editorikomento.kesto(Kesto.kahdeksasosa),
                ),
            ),
            Nue4ppue4inohje(listOf(Nue4ppue4in.merkki('.')), komennot = listOf(Editorikomento.vaihdaPiste)),
            Nue4ppue4inohje(listOf(Nue4ppue4in.merkki('+')), komennot = listOf(Editorikomento.etumerkki(Etumerkki.ylennys))),
            Nue4ppue4inohje(listOf(Nue4ppue4in.merkki('-')), komennot = listOf(Editorikomento.etumerkki(Etumerkki.alennus))),
            Nue4ppue4inohje(listOf(Nue4ppue4in.vue4lilyuf6nti), komennot = listOf(Editorikomento.tauko)),
            Nue4ppue4inohje(
                listOf(Nue4ppue4in.yluf6s, Nue4ppue4in.alas),
                komennot = listOf(Editorikomento.oktaavi(+1), Editorikomento.oktaavi(-1)),
            ),
            Nue4ppue4inohje(
                listOf(Nue4ppue4in.yluf6s, Nue4ppue4in.alas),
                optio = true,
                komennot = listOf(Editorikomento.raita(-1), Editorikomento.raita(+1)),
            ),
            Nue4ppue4inohje(
                listOf(Nue4ppue4in.vasen, Nue4ppue4in.oikea),
                komennot = listOf(Editorikomento.kohdistin(-1), Editorikomento.kohdistin(+1)),
            ),
            Nue4ppue4inohje(listOf(Nue4ppue4in.poisto), komennot = listOf(Editorikomento.poistaEdellinen)),
            Nue4ppue4inohje(listOf(Nue4ppue4in.eteenpue4inPoisto), komennot = listOf(Editorikomento.poistaKohdalta)),
            Nue4ppue4inohje(listOf(Nue4ppue4in.enter), komennot = listOf(Editorikomento.katkaiseTahti)),
            Nue4ppue4inohje(listOf(Nue4ppue4in.enter), ohjaus = true, komennot = listOf(Editorikomento.rivinvaihto)),
            Nue4ppue4inohje(listOf(Nue4ppue4in.merkki('m')), komennot = listOf(Editorikomento.vaihdaMoodi)),
        )
    }
}
