/*
 * Drives one timed recording from the player's clock, soitin.kello. aloita schedules count-in and
 * metronome clicks, builds a Nauhoite that starts one bar after playback when count-in is on, and
 * borrows the keyboard so timed messages reach syöte. päivitä must be called repeatedly: it moves
 * tila from esisyöttö to nauhoittaa, updates the counter, bar and rounded bars, and calls lopeta
 * when the recording is full, has filled with silence, or the player has started another playback.
 * lopeta rounds the presses into tulos, and vapauta returns the keyboard loan.
 */
package com.jalvatro.figurenoter.soitin.nauhoitus

import com.jalvatro.figurenoter.soitin.esitys.Toistolaite
import com.jalvatro.figurenoter.soitin.esitys.Toistoäänet
import com.jalvatro.figurenoter.ydin.Aikajana
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.MidiViesti
import com.jalvatro.figurenoter.ydin.Nauhoite
import com.jalvatro.figurenoter.ydin.Rytmikvantisointi
import com.jalvatro.figurenoter.ydin.Sävellaji
import com.jalvatro.figurenoter.ydin.Tahti
import com.jalvatro.figurenoter.ydin.Tahtilaji
import com.jalvatro.figurenoter.ydin.Tempo
import com.jalvatro.figurenoter.ydin.isku
import com.jalvatro.figurenoter.ydin.iskuja
import com.jalvatro.figurenoter.ydin.kesto
import kotlin.math.max
import kotlin.math.min

/**
 * Ohjaa nauhoitusta: esisyötön laskurin, metronominaksut, koskettimen lainauksen
 * ja nauhoitteen pyöristyksen tahdeiksi.
 */
class Nauhoitusohjain(
    private val soitin: Toistolaite,
    private val kosketin: Koskettimenlainaus?,
    val asetukset: Asetukset
) {
    /** Nauhoituksen säädöt. */
    class Asetukset(tempo: Double, val tahtilaji: Tahtilaji, val sävellaji: Sävellaji, val esisyöttö: Boolean = true, val metronomi: Boolean = true, val pyöristys: Rytmikvantisointi.Pyöristys = Rytmikvantisointi.Pyöristys.selkeä, val jakopiste: Int? = null) {
        val tempo: Double
        init {
            // The tempo is clamped once here, so every duration derived below uses the bounded
            // value.
            this.tempo = Tempo.rajattu(tempo)
        }
    }

    /** Nauhoituksen vaihe. */
    enum class Tila {
        valmiina, esisyöttö, nauhoittaa, valmis
    }

    /**
     * Only aloita leaves valmiina, and aloita returns unless tila is valmiina, so a finished
     * controller is never restarted.
     */
    var tila: Tila = Tila.valmiina
        private set

    /** Esisyötön iskulaskuri, kun nauhoitus ei vielä ole alkanut. */
    var laskuri: Int? = null
        private set

    /** Nykyisen tahdin järjestysnumero. */
    var nykyinenTahti: Int? = null
        private set

    /** Kesken olevan nauhoituksen pyöristetyt tahdit. */
    var keskeneräiset: List<Tahti> = emptyList()
        private set

    /** Valmis nauhoitustulos. */
    var tulos: Rytmikvantisointi.Nauhoitustulos? = null
        private set

    /** Koskettimen palaute — [palaute] painalluksesta, [palautteenLoppu] nostosta. */
    var palaute: ((Int) -> Unit)? = null
    var palautteenLoppu: ((Int) -> Unit)? = null

    private var lainaus: Long? = null
    private var nauhoite: Nauhoite? = null
    /**
     * Holds the player's playback number from aloita; a different soitin.toistokerta later means
     * another playback has taken over the player.
     */
    private var omaKerta = 0
    private var esisyötönKesto = 0.0

    /** Ensimmäisen iskun aika soittimen kellossa. */
    val ensimmäinenIsku: Double? get() = nauhoite?.alku
    /**
     * Holds seconds per beat: with isku 1 at tempo 120 it is 1 * 60 / 120 = 0.5 s, and with a bar
     * kesto of 4 tahdinKesto is 2 s.
     */
    private val iskunKesto: Double get() = asetukset.tahtilaji.isku * 60 / asetukset.tempo
    private val tahdinKesto: Double get() = asetukset.tahtilaji.kesto * 60 / asetukset.tempo

    /** Aloittaa nauhoituksen laskurilla sekä metronomilla esisyötön verran. */
    fun aloita() {
        if (tila != Tila.valmiina) return
        val isketLuku = asetukset.tahtilaji.iskuja
        // The count-in lasts exactly one bar; without it, recording starts at the moment playback
        // starts.
        esisyötönKesto = if (asetukset.esisyöttö) tahdinKesto else 0.0

        // Esisyötön naksut yhden tahdin ajan, metronomin naksut 128 tahdin ajan.
        val naksut = ArrayList<Aikajana.Naksu>()
        if (asetukset.esisyöttö) {
            naksut.addAll((0 until isketLuku).map {
                Aikajana.Naksu(it.toDouble() * iskunKesto, it + 1)
            })
        }
        // Metronome clicks are shifted past the count-in and numbered 1..iskuja within each bar:
        // with 0.5-s beats and a 2-s count-in, the third click of the second bar is at 2 + 2 + 1 =
        // 5 s.
        if (asetukset.metronomi) {
            val kiertoja = 128
            for (tahti in 0 until kiertoja) {
                naksut.addAll((0 until isketLuku).map {
                    Aikajana.Naksu(
                        esisyötönKesto + tahti.toDouble() * tahdinKesto + it.toDouble() * iskunKesto,
                        it + 1
                    )
                })
            }
        }
        // Tyhjä aikajana — soittaa vain naksut.
        val kappale = Kappale(nimi = "", tahtilaji = asetukset.tahtilaji, tahdit = emptyList())
        val aikajana = Aikajana(kappale, asetukset.tempo).naksuilla(naksut)
        val alku = soitin.toista(aikajana, Toistoäänet.naksut)
        omaKerta = soitin.toistokerta
        // toista returns the playback start in player time, so the recording begins one count-in
        // after that start.
        nauhoite = Nauhoite(alku + esisyötönKesto, asetukset.tempo, asetukset.tahtilaji)
        tila = if (asetukset.esisyöttö) Tila.esisyöttö else Tila.nauhoittaa

        // Keyboard timestamps are converted to player time before syöte, which keeps them
        // comparable with nauhoite.alku.
        lainaus = kosketin?.lainaaAjastettuna { viesti, aika ->
            syöte(viesti, soitin.kello(aika))
        }
        päivitä()
    }

    /**
     * Syöttää koskettimen viestin nauhoitteeseen. [kellossa] on viestin aika
     * soittimen kellossa.
     */
    fun syöte(viesti: MidiViesti, kellossa: Double) {
        // Messages are dropped before aloita and after the end; messages during the count-in still
        // reach the recording.
        if (tila != Tila.esisyöttö && tila != Tila.nauhoittaa) return
        when (viesti) {
            is MidiViesti.alas -> palaute?.invoke(viesti.midi)
            is MidiViesti.ylös -> palautteenLoppu?.invoke(viesti.midi)
        }
        nauhoite?.käsittele(viesti, kellossa)
    }

    /** Päivittää laskurin, nykyisen tahdin ja keskeneräiset tahdit; lopettaa, kun nauhoite on täynnä. */
    fun päivitä() {
        if (tila != Tila.esisyöttö && tila != Tila.nauhoittaa) return
        val nauhoite = this.nauhoite ?: return
        // This check comes before the clock is read, so a recording whose playback was replaced
        // ends instead of measuring foreign time.
        if (soitin.toistokerta != omaKerta) {
            lopeta()
            return
        }
        val nyt = soitin.kello
        if (nyt < nauhoite.alku) {
            // Esisyöttö — lasketaan, monesko isku on käynnissä.
            val kulunut = nyt - (nauhoite.alku - esisyötönKesto)
            // Counts beats from the playback start and clamps them to 1..iskuja: 0.7 s with 0.5-s
            // beats gives 1 + 1 = 2.
            laskuri = max(1, min(asetukset.tahtilaji.iskuja,
                1 + (kulunut / iskunKesto).toInt()))
        } else {
            if (tila != Tila.nauhoittaa) tila = Tila.nauhoittaa
            laskuri = null
            // Holds a zero-based bar index: 9 quarters into a bar of kesto 4 gives 2.
            nykyinenTahti = (nauhoite.neljäsosina(nyt) / asetukset.tahtilaji.kesto).toInt()
            if (nauhoite.hiljaisuusTäynnä(nyt) || nauhoite.täynnä(nyt)) {
                lopeta()
                return
            }
        }
        keskeneräiset = pyöristä(nauhoite.keskeneräiset(nyt)).tahdit
    }

    /** Lopettaa nauhoituksen ja soittokoneen. Tulos on valmis luettavaksi. */
    fun lopeta() {
        // Outside the active states, only the keyboard loan is returned and tulos stays as it was.
        if (tila != Tila.esisyöttö && tila != Tila.nauhoittaa) {
            vapauta()
            return
        }
        // Without a recording the result is empty rather than null.
        tulos = nauhoite?.let { pyöristä(it.päätä(soitin.kello)) }
            ?: Rytmikvantisointi.Nauhoitustulos(emptyList(), emptyList())
        tila = Tila.valmis
        laskuri = null
        // Pysäytetään vain, jos toisto on yhä tämän nauhoituksen oma.
        if (soitin.toistokerta == omaKerta) soitin.pysäytä()
        vapauta()
    }

    fun vapauta() {
        // Clearing lainaus makes repeated calls return the loan only once.
        lainaus?.let { kosketin?.palauta(it) }
        lainaus = null
    }

    private fun pyöristä(painallukset: List<Rytmikvantisointi.Painallus>) = Rytmikvantisointi.nauhoite(
        painallukset, asetukset.tahtilaji, asetukset.sävellaji, asetukset.pyöristys,
        samanaikaisuus * asetukset.tempo / 60.0, asetukset.jakopiste
    )

    companion object {
        const val samanaikaisuus = 0.04
    }
}
