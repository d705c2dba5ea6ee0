/*
 * Turns a pressed key and its modifier flags into an editor command, and builds a help table for
 * those key bindings. komento tests its cases in a fixed order: ctrl+enter first, then option with
 * up or down, then the muokkain cut-off, and finally the plain key mapping. ohje is written out by
 * hand and is not derived from komento, so any binding changed in one must also be changed in the
 * other.
 */
package com.jalvatro.figurenoter.ydin

object Näppäinkartta {
    /**
     * Käännä näppäin editorikomennoksi.
     * Kun [muokkain] on true, vain rivinvaihto ja raidan vaihto palautetaan.
     */
    fun komento(
        näppäin: Näppäin,
        muokkain: Boolean = false,
        ohjaus: Boolean = false,
        optio: Boolean = false,
        kirjaimet: Sävelkirjaimet = Sävelkirjaimet.suomi,
    ): Editorikomento? {
        // Rivinvaihto (ohjaus+enter) toimii myös muokkaimen kanssa.
        // Muuten muokkain ohittaa muut näppäimet.
        if (ohjaus && näppäin == Näppäin.enter) {
            // This is checked before the muokkain test so that a line break still works with that
            // flag set; the optio flag plays no part here.
            return Editorikomento.rivinvaihto
        }
        // Optio+nuolet vaihtavat raitaa — ilman optiota ylös/alas vaihtaa oktaavia.
        if (optio && !ohjaus) {
            // With ctrl also held, this branch is skipped and up or down falls through to the
            // octave change. Other keys held with option also fall through: option+left gives
            // kohdistin(-1) when muokkain is false.
            when (näppäin) {
                // Up gives -1 and down gives +1 here, the opposite of the octave signs below.
                Näppäin.ylös -> return Editorikomento.raita(-1)
                Näppäin.alas -> return Editorikomento.raita(1)
                else -> Unit
            }
        }
        // Past this point, muokkain blocks every key, so a plain enter with the flag set returns
        // null rather than katkaiseTahti.
        if (muokkain) return null
        // Space reaches tauko in two ways: the välilyönti key and merkki(' ').
        return when (näppäin) {
            Näppäin.poisto -> Editorikomento.poistaEdellinen
            Näppäin.eteenpäinPoisto -> Editorikomento.poistaKohdalta
            Näppäin.enter -> Editorikomento.katkaiseTahti
            Näppäin.välilyönti -> Editorikomento.tauko
            Näppäin.ylös -> Editorikomento.oktaavi(+1)
            Näppäin.alas -> Editorikomento.oktaavi(-1)
            Näppäin.vasen -> Editorikomento.kohdistin(-1)
            Näppäin.oikea -> Editorikomento.kohdistin(+1)
            is Näppäin.merkki -> when (näppäin.merkki) {
                '8' -> Editorikomento.kesto(Kesto.kahdeksasosa)
                '4' -> Editorikomento.kesto(Kesto.neljäsosa)
                '2' -> Editorikomento.kesto(Kesto.puoli)
                '1' -> Editorikomento.kesto(Kesto.koko)
                '.' -> Editorikomento.vaihdaPiste
                '+' -> Editorikomento.etumerkki(Etumerkki.ylennys)
                '-' -> Editorikomento.etumerkki(Etumerkki.alennus)
                ' ' -> Editorikomento.tauko
                else -> {
                    // 'm' and 'M' are taken before the note-letter lookup, so a letter set that
                    // mapped m to a note would never reach it. A character that kirjaimet.sävel
                    // cannot resolve makes komento return null.
                    if (näppäin.merkki.lowercase() == "m") Editorikomento.vaihdaMoodi
                    else kirjaimet.sävel(näppäin.merkki)?.let { Editorikomento.sävel(it) }
                }
            }
        }
    }

    /**
     * Näppäimistön ohje: näppäinryhmät ja komennot, jotka ne editorissa tekevät.
     */
    fun ohje(kirjaimet: Sävelkirjaimet = Sävelkirjaimet.suomi): List<Näppäinohje> {
        // The first row has one key per Sävelnimi entry, in enum order, and each key's letter
        // comes from the same kirjaimet that komento receives.
        val sävelet = Sävelnimi.entries
        // In each row, näppäimet and komennot pair by index; for example, ylös goes with
        // oktaavi(+1) and alas with oktaavi(-1). Rows that need a modifier set ohjaus or optio.
        return listOf(
            Näppäinohje(
                sävelet.map { Näppäin.merkki(kirjaimet.kirjain(it)) },
                komennot = sävelet.map { Editorikomento.sävel(it) },
            ),
            Näppäinohje(
                listOf(
                    Näppäin.merkki('1'),
                    Näppäin.merkki('2'),
                    Näppäin.merkki('4'),
                    Näppäin.merkki('8'),
                ),
                komennot = listOf(
                    Editorikomento.kesto(Kesto.koko),
                    Editorikomento.kesto(Kesto.puoli),
                    Editorikomento.kesto(Kesto.neljäsosa),
                    Editorikomento.kesto(Kesto.kahdeksasosa),
                ),
            ),
            Näppäinohje(listOf(Näppäin.merkki('.')), komennot = listOf(Editorikomento.vaihdaPiste)),
            Näppäinohje(listOf(Näppäin.merkki('+')), komennot = listOf(Editorikomento.etumerkki(Etumerkki.ylennys))),
            Näppäinohje(listOf(Näppäin.merkki('-')), komennot = listOf(Editorikomento.etumerkki(Etumerkki.alennus))),
            Näppäinohje(listOf(Näppäin.välilyönti), komennot = listOf(Editorikomento.tauko)),
            Näppäinohje(
                listOf(Näppäin.ylös, Näppäin.alas),
                komennot = listOf(Editorikomento.oktaavi(+1), Editorikomento.oktaavi(-1)),
            ),
            Näppäinohje(
                listOf(Näppäin.ylös, Näppäin.alas),
                optio = true,
                komennot = listOf(Editorikomento.raita(-1), Editorikomento.raita(+1)),
            ),
            Näppäinohje(
                listOf(Näppäin.vasen, Näppäin.oikea),
                komennot = listOf(Editorikomento.kohdistin(-1), Editorikomento.kohdistin(+1)),
            ),
            Näppäinohje(listOf(Näppäin.poisto), komennot = listOf(Editorikomento.poistaEdellinen)),
            Näppäinohje(listOf(Näppäin.eteenpäinPoisto), komennot = listOf(Editorikomento.poistaKohdalta)),
            Näppäinohje(listOf(Näppäin.enter), komennot = listOf(Editorikomento.katkaiseTahti)),
            Näppäinohje(listOf(Näppäin.enter), ohjaus = true, komennot = listOf(Editorikomento.rivinvaihto)),
            Näppäinohje(listOf(Näppäin.merkki('m')), komennot = listOf(Editorikomento.vaihdaMoodi)),
        )
    }
}
