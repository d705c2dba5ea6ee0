package com.jalvatro.figurenoter.soitin

import com.jalvatro.figurenoter.soitin.nauhoitus.Koskettimenlainaus
import com.jalvatro.figurenoter.ydin.MidiViesti

/**
 * Alustariippumaton MIDI-kosketin: laitelista ja viestivirta,
 * toteutus alustan aliluokan takana.
 *
 * Alusta kutsuu [välitä], ja viestit ohjautuvat lainaajalle tai
 * [vastaanottaja]lle. [valittu] = null välittää kaikkien laitteiden
 * viestit.
 */
abstract class Midikosketin : Koskettimenlainaus {

    /** Viimeisin laitelista. */
    var laitteet: List<Midilaite> = emptyList()
        protected set(arvo) {
            // Data class equality compares contents, so an equal new list does not fire the
            // callback.
            if (arvo == field) return
            field = arvo
            laitteetMuuttuivat?.invoke(arvo)
        }

    /** Soitetaan, kun laitelista muuttuu. */
    var laitteetMuuttuivat: ((List<Midilaite>) -> Unit)? = null

    /** Välitetään laitteen [Midilaite.nimi]; null = välitetään kaikki. */
    var valittu: String? = null

    val laitteidenNimet: List<String> get() = laitteet.map { it.nimi }

    /**
     * Viestien vakituinen vastaanottaja. Kun ainakin yksi lainaus on
     * aktiivinen, viestit menevät ylimmälle lainaajalle; tämä saa ne
     * vain, kun pinossa ei ole ainuttakaan lainaajaa.
     */
    var vastaanottaja: ((MidiViesti) -> Unit)? = null

    /* --- Lainaus ---------------------------------------------------- *
     * Tilapäinen vastaanotto ohittaa vakituisen vastaanottajan:
     * viestit ohjautuvat viimeisimmälle lainaajalle, kunnes se palauttaa.
     * Palautus pinon keskeltä ei vaikuta muihin lainaajiin.
     */

    private val lainaajat = mutableListOf<Pair<Long, (MidiViesti, Double) -> Unit>>()
    private var seuraavaTunnus = 0L

    /** Lainaa viestit itselleen kunnes palauttaa. */
    fun lainaa(vastaanottaja: (MidiViesti) -> Unit): Long =
        lainaaAjastettuna { viesti, _ -> vastaanottaja(viesti) }

    /** Kuten [lainaa], mutta vastaanottaja saa myös viestin tulohetken sekunteina. */
    override fun lainaaAjastettuna(vastaanottaja: (MidiViesti, Double) -> Unit): Long {
        // Ids only grow and are never reused, so returning a stale id cannot remove a newer
        // lender.
        val tunnus = seuraavaTunnus++
        lainaajat.add(tunnus to vastaanottaja)
        return tunnus
    }

    /** Luovuttaa lainan takaisin — myös pinon keskeltä. */
    override fun palauta(tunnus: Long) {
        // An unknown or already returned id removes nothing.
        lainaajat.removeAll { it.first == tunnus }
    }

    /**
     * Viestin välitys ylimmälle lainaajalle tai vastaanottajalle.
     *
     * @param aika viestin tulohetki järjestelmäkellon sekunteina;
     *   null = nykyhetki.
     */
    fun välitä(viesti: MidiViesti, aika: Double? = null) {
        // Only the newest lender receives the message; older lenders and vastaanottaja get nothing
        // while it holds the loan.
        val lainaaja = lainaajat.lastOrNull()?.second
        // The clock is read only for a lender, because vastaanottaja takes no time.
        if (lainaaja != null) lainaaja.invoke(viesti, aika ?: isäntäaikaNyt())
        else vastaanottaja?.invoke(viesti)
    }

    /** Välittää viestin vain, jos valintaa ei ole tai [lähde] on [valittu]. */
    protected fun välitä(viesti: MidiViesti, lähde: String, aika: Double? = null) {
        // The valittu filter applies only through this overload; the public välitä without a
        // source always forwards.
        if (valittu == null || valittu == lähde) välitä(viesti, aika)
    }

    abstract fun käynnistä()

    abstract fun pysäytä()

    companion object {
        /** Järjestelmäkellon nykyhetki sekunneissa. */
        fun isäntäaikaNyt(): Double = isäntäaikaSekunteina()

        /**
         * Nanosekuntiaikaleima sekunneiksi; nolla tai negatiivinen
         * aikaleima antaa [varaaika]n.
         */
        fun aikaleimasta(nanot: Long, varaaika: Double): Double =
            if (nanot > 0) nanot / 1e9 else varaaika
    }
}
