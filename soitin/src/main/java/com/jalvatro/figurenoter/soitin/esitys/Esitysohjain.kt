/*
 * Drives playback of a piece along a timeline, holding a timeline (Aikajana) and ball rhythm
 * (Pallorytmi) built from the current piece and an Etenemislähde that moves through them.
 * Transport and setting calls stop a running source, rebuild what they need and restart through
 * käynnistä, which records aloituskohta and then calls päivitä. päivitä reads the source position
 * and from it derives the state and the shown values: before aloituskohta is count-in, at or past
 * the total duration playback ends. In practice mode the source is a Porttieteneminen fed the
 * merged inputs from syöte.
 */
package com.jalvatro.figurenoter.soitin.esitys

import com.jalvatro.figurenoter.ydin.Aikajana
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Säestysrytmi
import com.jalvatro.figurenoter.ydin.Säestysvaihe
import com.jalvatro.figurenoter.ydin.Tempo
import com.jalvatro.figurenoter.ydin.raitana
import com.jalvatro.figurenoter.ydin.raitoja
import kotlin.math.max

/**
 * Soiton ohjaus: aikajana, pallorytmi ja etenemislähde.
 *
 *  • Soita / Tauko / Alusta
 *  • Siirry tahtiin · Aseta tempo · Raita · Esisyöttö
 *  • Harjoittele = eteneminen odottaa soittajan syötettä.
 */
class Esitysohjain(
    kappale: Kappale,
    private val alkutahti: Int,
    tempo: Double,
    lähde: Etenemislähde,
    seurattava: Pallorytmi.Seurattava,
) {
    /**
     * valmis at start and after an idle alusta; esisyöttö and soi come from käynnistä and päivitä;
     * tauolla from tauko or a source reporting keskeytetty; päättynyt once the position reaches
     * the total duration.
     */
    enum class Tila { valmis, esisyöttö, soi, tauolla, päättynyt }

    var tila: Tila = Tila.valmis
        private set
    var aikajana: Aikajana
        private set
    var tempo: Double
        private set
    var äänet: Toistoäänet = Toistoäänet.kaikki
        private set
    var säestysvaihe: Säestysvaihe = Säestysvaihe.oletus
        private set
    var säestysrytmi: Säestysrytmi = Säestysrytmi.oletus
        private set
    /** Aloitetaanko soitto esisyötöllä. */
    var esisyöttö: Boolean = true

    /** Nykyinen kohta aikajanalla. */
    var kohta: Double = 0.0
        private set
    /** Näytettävä hetki: soidessa sijainti, esisyötön aikana aloituskohta. */
    var näyttöhetki: Double = 0.0
        private set
    /** Esisyötön naksun numero esisyötön aikana, muuten null. */
    var laskuri: Int? = null
        private set
    var tahti: Int? = null
        private set
    var pallo: Pallorytmi.Pallo? = null
        private set
    var soiva: Aikajana.Paikka? = null
        private set
    var sointu: Int? = null
        private set
    var isku: Aikajana.Iskukohta? = null
        private set
    /** Onko harjoittelu käynnissä. */
    var harjoitellaan: Boolean = false
        private set
    /** Näytetäänkö vihje (vähintään kolme väärää syötettä). */
    var vihje: Boolean = false
        private set
    var raita: Int = 0
        private set

    /**
     * Reads from the current pallorytmi, so the list changes whenever pallorytmi is rebuilt on a
     * tempo or track change.
     */
    val pallonKohteet: List<Aikajana.Paikka> get() = pallorytmi.kohteet

    private var lähde: Etenemislähde = lähde
    private val seurattava: Pallorytmi.Seurattava = seurattava
    /**
     * koko is the full piece and is never reassigned, so track indices in seuraaRaitaa always
     * refer to it; kappale is the one-track view actually played.
     */
    private val koko: Kappale
    private var kappale: Kappale
    private var pallorytmi: Pallorytmi

    /** Kohta, josta soitto viimeksi käynnistettiin. */
    private var aloituskohta: Double = 0.0
    /** Viimeisimmät syötteet lähteittäin. */
    private val syötteet: MutableMap<Any, Soivat> = mutableMapOf()

    private val käynnissä: Boolean get() = tila == Tila.soi || tila == Tila.esisyöttö
    /**
     * Falls back to 0.0 when alkutahti has no entry in tahtienAlut; the end of playback returns
     * here, not to zero.
     */
    private val alkukohta: Double get() = aikajana.tahtienAlut[alkutahti] ?: 0.0

    init {
        koko = kappale
        this.kappale = kappale
        aikajana = Aikajana(kappale, tempo = tempo)
        this.tempo = aikajana.tempo
        kohta = aikajana.tahtienAlut[alkutahti] ?: 0.0
        näyttöhetki = kohta
        pallorytmi = Pallorytmi(aikajana, this.kappale, seurattava)
        // Not running yet, so päivitä reads no source position and only derives the shown values
        // from kohta.
        päivitä()
    }

    // ---------- Transport ----------

    /** Aloita soitto nykyisestä kohdasta, esisyötöllä jos se on päällä. */
    fun soita() {
        // With neither note positions nor chord changes there is nothing to play.
        if (aikajana.paikat.isEmpty() && aikajana.sointuvaihdot.isEmpty()) return
        if (käynnissä) return
        käynnistä(kohta, esisyöttö)
    }

    /** Tauko – seivaa kohdan ja pysäyttää */
    fun tauko() {
        if (!käynnissä) return
        // The position is read before pysäytä; if the source reports none, kohta is kept.
        val sijainti = lähde.sijainti ?: kohta
        lähde.pysäytä()
        // Pausing during count-in gives a position before the start point; e.g. start 8.0, paused
        // at 6.5, gives kohta 8.0.
        kohta = max(sijainti, aloituskohta)
        tila = Tila.tauolla; päivitä()
    }

    /** Alusta alusta: kohta = 0 */
    fun alusta() {
        val oli = käynnissä
        if (oli) lähde.pysäytä()
        kohta = 0.0
        // When running, playback restarts from 0.0 with count-in if it is on; otherwise the state
        // returns to valmis.
        if (oli) käynnistä(0.0, esisyöttö) else { tila = Tila.valmis; päivitä() }
    }

    /** Siirtyy tahdin alkuun; soidessa jatketaan ilman esisyöttöä. */
    fun siirry(tahtiin: Int) {
        // A bar without a start time is ignored.
        val h = aikajana.tahtienAlut[tahtiin] ?: return
        if (käynnissä) { lähde.pysäytä(); käynnistä(h, esisyötöllä = false) } else { kohta = h; päivitä() }
    }

    /** Tempon muuttaminen: säilytetään kohdan vastaava positio uudessa tempossa. */
    fun asetaTempo(uusi: Double) {
        // The clamped value is compared, so a request outside the range that clamps to the current
        // tempo changes nothing.
        val t = Tempo.rajattu(uusi)
        if (t == tempo) return
        val ennen = tempo
        val olitila = tila
        // The position and state are captured before pausing, because pysäytä and the rebuild
        // would lose them.
        val sijainti = lähde.sijainti
        if (käynnissä) lähde.pysäytä()
        aikajana = Aikajana(kappale, tempo = t, säestysvaihe = säestysvaihe, säestysrytmi = säestysrytmi)
        pallorytmi = Pallorytmi(aikajana, kappale, seurattava)
        // The tempo is read back from the new timeline rather than taken as t.
        tempo = aikajana.tempo
        // Both kohta and aloituskohta are mapped from the old tempo to the new so they point to
        // the same place in the music.
        kohta = Aikajana.vastaavaHetki(kohta, ennen, t)
        aloituskohta = Aikajana.vastaavaHetki(aloituskohta, ennen, t)
        // Count-in restarts from the mapped start point; playback resumes at the mapped source
        // position, or at kohta if the source had none.
        when (olitila) {
            Tila.esisyöttö -> käynnistä(aloituskohta, true)
            Tila.soi -> käynnistä(sijainti?.let { Aikajana.vastaavaHetki(it, ennen, t) } ?: kohta, false)
            else -> päivitä()
        }
    }

    /** Vaihtaa säestysvaiheen. */
    fun asetaSäestysvaihe(uusi: Säestysvaihe) {
        if (uusi == säestysvaihe) return
        säestysvaihe = uusi; vaihdaSäestys()
    }

    /** Vaihtaa säestysrytmin. */
    fun asetaSäestysrytmi(uusi: Säestysrytmi) {
        if (uusi == säestysrytmi) return
        säestysrytmi = uusi; vaihdaSäestys()
    }

    /**
     * The tempo is unchanged here, so positions are reused without mapping and pallorytmi is kept.
     */
    private fun vaihdaSäestys() {
        val sijainti = lähde.sijainti
        val tilaAlusta = tila
        if (käynnissä) lähde.pysäytä()
        aikajana = Aikajana(kappale, tempo = tempo, säestysvaihe = säestysvaihe, säestysrytmi = säestysrytmi)
        when (tilaAlusta) {
            Tila.esisyöttö -> käynnistä(aloituskohta, true)
            Tila.soi -> käynnistä(sijainti ?: kohta, false)
            else -> päivitä()
        }
    }

    /** Vaihtaa seurattavan raidan. */
    fun seuraaRaitaa(uusi: Int) {
        // The same track or an index outside koko's tracks is ignored.
        if (uusi == raita || uusi !in 0 until koko.raitoja) return
        // tauko does nothing when idle; when running it leaves the state tauolla, so the new track
        // never starts on its own.
        tauko(); raita = uusi
        kappale = koko.raitana(uusi)
        aikajana = Aikajana(kappale, tempo = tempo, säestysvaihe = säestysvaihe, säestysrytmi = säestysrytmi)
        pallorytmi = Pallorytmi(aikajana, kappale, seurattava)
        päivitä()
    }

    /**
     * The source receives the voices only in aloita, so a running source is restarted; when idle
     * the value is just kept for the next käynnistä.
     */
    fun asetaÄänet(uudet: Toistoäänet) {
        if (uudet == äänet) return
        äänet = uudet
        when (tila) {
            Tila.esisyöttö -> {
                lähde.pysäytä(); käynnistä(aloituskohta, true)
            }
            Tila.soi -> {
                val nykyinen = lähde.sijainti ?: kohta
                lähde.pysäytä(); käynnistä(nykyinen, false)
            }
            else -> {}
        }
    }

    /** Pysäyttää ja vaihtaa etenemislähteen. */
    fun vaihdaLähde(uusi: Etenemislähde) { tauko(); lähde = uusi }

    /** Aloittaa harjoittelun: eteneminen odottaa soittajan syötettä. */
    fun harjoittele(odotettava: Odotettava, taso: Vaatimustaso, jakopiste: Int,
                    soitin: Toistolaite, ominaisuudet: Syötteenominaisuudet = Syötteenominaisuudet.kosketin) {
        // The gate is built on the current one-track kappale and säestysvaihe; vaihdaLähde pauses
        // first.
        vaihdaLähde(Porttieteneminen(
            soitin, kappale, odotettava,
            Odotustarkistin(
                taso, jakopiste,
                ominaisuudet, odotettava == Odotettava.molemmat,
                säestysvaihe)))
        harjoitellaan = true; päivitä()
    }

    /** Palaa kellon mukaiseen etenemiseen. */
    fun seuraa(soitin: Toistolaite) { vaihdaLähde(Kelloeteneminen(soitin)); harjoitellaan = false; päivitä() }

    /** Yhdistää lähteiden syötteet ja välittää ne harjoittelun etenemiselle. */
    fun syöte(soivat: Soivat, lähteeltä: Any): Odotustarkistin.Arvio? {
        // Inputs are stored even outside practice, so they are already merged when practice
        // starts.
        syötteet[lähteeltä] = soivat
        val portit = lähde as? Porttieteneminen ?: return null
        val yhteinen: MutableMap<Int, Double> = mutableMapOf()
        // Per MIDI note the highest confidence wins; e.g. note 60 at 0.4 from one source and 0.7
        // from another gives 0.7.
        for (s in syötteet.values) for ((midi, luottamus) in s.sävelet) yhteinen[midi] = max(yhteinen[midi] ?: luottamus, luottamus)
        val arvio = portit.syöte(Soivat(yhteinen))
        päivitä()
        return arvio
    }

    // ---------- Ticki ----------

    /** Lukee etenemislähteen sijainnin ja päivittää tilan, tahdin, pallon ja muut näkyvät arvot. */
    fun päivitä() {
        var näytettävä = kohta
        var uusiLaskuri: Int? = null
        // Only a running source is asked for its position; otherwise the shown values follow
        // kohta.
        val sijainti = if (käynnissä) lähde.sijainti else null

        if (sijainti != null) {
            when {
                // A source that stopped itself is treated as a pause, with kohta not earlier than
                // aloituskohta.
                lähde.keskeytetty -> { kohta = sijainti.coerceAtLeast(aloituskohta); tila = Tila.tauolla; näytettävä = kohta }
                sijainti >= aikajana.kokonaiskesto -> { lähde.pysäytä(); kohta = alkukohta; tila = Tila.päättynyt; näytettävä = kohta }
                else -> if (sijainti < aloituskohta - 1e-9) {
                    if (tila != Tila.esisyöttö) tila = Tila.esisyöttö
                    val esisyöttö = aikajana.esisyöttö(aloituskohta)
                    // Offset inside the count-in, which starts kesto before aloituskohta; e.g.
                    // start 10, kesto 4, position 7.5 gives 1.5, and the counter is the last click
                    // starting at or before 1.5, or 1 if none.
                    val syötön = sijainti - (aloituskohta - esisyöttö.kesto)
                    uusiLaskuri = esisyöttö.naksut.lastOrNull { it.alku <= syötön + 1e-9 }?.numero ?: 1
                    näytettävä = aloituskohta
                } else { if (tila != Tila.soi) tila = Tila.soi; näytettävä = sijainti }
            }
        }

        if (näyttöhetki != näytettävä) näyttöhetki = näytettävä
        if (laskuri != uusiLaskuri) laskuri = uusiLaskuri
        // Bar and ball come from the shown time, so during count-in they show the start point.
        val uusiTahti = aikajana.tahti(näytettävä)
        if (tahti != uusiTahti) tahti = uusiTahti
        val uusiPallo = pallorytmi.pallo(näytettävä)
        if (pallo != uusiPallo) pallo = uusiPallo
        // Soiva paikka vain soiton aikana (ei esisyötössä, tauolla tai päättyneenä)
        val uusiSoiva = if (tila == Tila.soi) aikajana.paikka(näytettävä) else null
        if (soiva != uusiSoiva) soiva = uusiSoiva
        val uusiSointu = aikajana.sointu(näytettävä)
        if (sointu != uusiSointu) sointu = uusiSointu
        // The beat needs a known bar and is only shown while playing.
        val uusiIsku = if (tila == Tila.soi) uusiTahti?.let { aikajana.isku(näytettävä, it) } else null
        if (isku != uusiIsku) isku = uusiIsku
        // The hint exists only with a practice source, once it has counted three or more wrong
        // inputs.
        val uusiVihje = (lähde as? Porttieteneminen)?.let { it.vääriä >= 3 } ?: false
        if (vihje != uusiVihje) vihje = uusiVihje
    }

    // ---------- Sisäiset ----------

    private fun käynnistä(kohdasta: Double, esisyötöllä: Boolean) {
        // aloituskohta is set before the source starts; päivitä uses it to tell count-in from
        // playing and to clamp pauses.
        aloituskohta = kohdasta; kohta = kohdasta
        lähde.aloita(aikajana, kohdasta, esisyötöllä, äänet)
        // This state is provisional: päivitä right after may correct it from the source's actual
        // position.
        tila = if (esisyötöllä) Tila.esisyöttö else Tila.soi
        päivitä()
    }
}
