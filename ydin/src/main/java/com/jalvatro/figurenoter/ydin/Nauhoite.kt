package com.jalvatro.figurenoter.ydin

/**
 * Yksi näppäimistösoittonauhoite.
 *
 * Tallentaa alas- ja ylöspainallukset ja muuntaa ne neljäsosiksi nauhoitteen alusta.
 *
 * @param alku nauhoitteen alkuhetki sekunteina
 * @param tempo tempo neljäsosina minuutissa
 * @param tahtilaji nauhoitettavan kappaleen tahtilaji
 */
class Nauhoite(
    val alku: Double,
    val tempo: Double,
    val tahtilaji: Tahtilaji,
) {

    companion object {
        /** Tahtien enimmäismäärä yhdessä nauhoitteessa. */
        const val enimmäistahdit = 128

        /** Hiljaisten tahtien määrä, jonka jälkeen hiljaisuus on täynnä. */
        const val hiljaisetTahdit = 2
    }

    /**
     * Holds at most one open press per MIDI number; a repeated press closes the previous one
     * first.
     */
    private val painetut = mutableMapOf<Int, Double>() // alas painetut, midi -> aika
    private val valmiit = mutableListOf<Rytmikvantisointi.Painallus>() // tuoreimmat viimeiseksi
    private var viimeisin: Double? = null

    /** Aika neljäsosina nauhoitteen alusta. */
    fun neljäsosina(aika: Double): Double = (aika - alku) * tempo / 60.0

    /**
     * Turns tahtilaji.kesto from quarters into seconds; kesto 4 at tempo 120 gives 2.0 seconds.
     */
    private val tahdinKesto: Double get() = tahtilaji.kesto * 60.0 / tempo

    /** Käsittelee yhden MIDI-tapahtuman. */
    fun käsittele(viesti: MidiViesti, aika: Double) {
        when (viesti) {
            is MidiViesti.alas -> {
                val midi = viesti.midi
                // Jo painettu sävel painettiin uudelleen: edellinen painallus päättyy tähän
                painetut[midi]?.let { painoAika ->
                    valmiit.add(
                        Rytmikvantisointi.Painallus(neljäsosina(painoAika), neljäsosina(aika), midi),
                    )
                }
                // The key stays open from its latest press.
                painetut[midi] = aika
            }
            is MidiViesti.ylös -> {
                // Ylösnosto ilman vastaavaa painallusta ohitetaan
                val midi = viesti.midi
                // Returns from the whole function, so an unmatched release leaves viimeisin
                // unchanged.
                val painoAika = painetut.remove(midi) ?: return
                valmiit.add(
                    Rytmikvantisointi.Painallus(neljäsosina(painoAika), neljäsosina(aika), midi),
                )
            }
        }
        // viimeisin never moves backwards when an event carries an earlier time.
        viimeisin = maxOf(viimeisin ?: aika, aika)
    }

    /** Päättyneet ja vielä soivat painallukset alkuajan mukaan järjestettyinä. */
    fun keskeneräiset(nyt: Double): List<Rytmikvantisointi.Painallus> {
        // Open presses are read but not removed, so calling this repeatedly changes nothing.
        val jono = painetut.map { (midi, painoAika) ->
            Rytmikvantisointi.Painallus(
                neljäsosina(painoAika),
                // Vielä soiva ääni päättyy nykyhetkeen
                neljäsosina(maxOf(nyt, painoAika)),
                midi,
            )
        }
        // valmiit is ordered by when presses ended, so the result is sorted by start.
        return (valmiit + jono).sortedBy { it.alku }
    }

    /** Onko viimeisimmästä tapahtumasta kulunut kaksi tahtia hiljaisuutta. */
    fun hiljaisuusTäynnä(nyt: Double): Boolean {
        // A held key means the silence is never full.
        if (painetut.isNotEmpty()) return false
        // Before any event, or for events earlier than alku, silence is counted from alku.
        val hiljaisuus = nyt - maxOf(viimeisin ?: alku, alku)
        // The 1e-9 margin lets exactly two bars count despite floating-point rounding.
        return hiljaisuus >= 2 * tahdinKesto - 1e-9
    }

    /** Onko nauhoite saavuttanut tahtien enimmäismäärän. */
    fun täynnä(nyt: Double): Boolean = (nyt - alku) >= enimmäistahdit * tahdinKesto - 1e-9

    /** Päättää nauhoitteen ja palauttaa sen painallukset. */
    fun päätä(nyt: Double): List<Rytmikvantisointi.Painallus> = keskeneräiset(nyt)
}
