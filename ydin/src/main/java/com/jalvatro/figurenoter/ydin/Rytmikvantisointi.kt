/*
 * Turns recorded key presses and timed notes into figure-note measures, with all times and lengths
 * in quarter notes. In nauhoite, presses at or above the split pitch become a single melody line,
 * and those below it become chords. The melody is made monophonic, trimmed so notes do not
 * overlap, snapped to a grid of the shortest allowed length and then built into measures by
 * tahdiksi through Tahtikokoaja. Chords from soinnut are attached to measures by index, and rest
 * measures are added when chords outlast the melody. Warnings are collected as messages, each
 * stored only once.
 */
package com.jalvatro.figurenoter.ydin

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

/**
 * Nauhoitettujen painallusten ja ajoitettujen sävelten rytmikvantisointi
 * kuvionuottien tahdeiksi. Ajat ja kestot ovat neljäsosina.
 */
object Rytmikvantisointi {
    /** Yksi nauhoitettu painallus: alku ja loppu neljäsosina sekä MIDI-sävelkorkeus. */
    data class Painallus(val alku: Double, val loppu: Double, val midi: Int)

    /** Ajoitettu sävel: alku ja kesto neljäsosina. */
    data class Ajoitettu(val alku: Double, val kesto: Double, val korkeus: Korkeus) {
        /**
         * End is derived, not stored: start 1.0 with length 0.5 gives 1.5.
         */
        val loppu: Double get() = alku + kesto
    }

    /** Tahdiksi ryhmittelyn tulos; epätarkka kertoo, poikkesiko valittu kesto selvästi soitetusta. */
    data class Tahditus(val tahdit: List<Tahti>, val epätarkka: Boolean)

    /** Pyöristystapa: selkeä täyttää lyhyet tauot ja jatkaa viimeisen sävelen iskun rajalle, tarkka ei. */
    enum class Pyöristys {
        selkeä,
        tarkka
    }

    /** Yksiääniseksi karsitut sävelet ja tieto, pudotettiinko jokin sävel. */
    data class Yksiääniset(val sävelet: List<Ajoitettu>, val pudotettu: Boolean)

    /** Pudottaa edellisen sävelen kanssa päällekkäin alkavat sävelet; ylempi sävel jää. */
    fun pudotaPäällekkäiset(sävelet: List<Ajoitettu>): Yksiääniset {
        val tulos = mutableListOf<Ajoitettu>()
        var pudotettu = false
        for (sävel in sävelet) {
            val edellinen = tulos.lastOrNull()
            // Compares only with the last kept note and does not sort, so callers must pass notes
            // in start order; a note starting up to epsilon before that note's end still counts as
            // following it.
            if (edellinen == null || sävel.alku >= edellinen.loppu - epsilon) {
                tulos += sävel
                continue
            }
            pudotettu = true
            // Of an overlapping pair the higher pitch replaces the kept note, ending included, so
            // later notes are checked against its end; a lower or equal pitch is discarded.
            if (sävel.korkeus.midi > edellinen.korkeus.midi) {
                tulos[tulos.lastIndex] = sävel
            }
        }
        return Yksiääniset(tulos, pudotettu)
    }

    /**
     * Muodostaa tahtilajiin sopivat tahdit [sävelet]stä. Sävelten väliset hiljaisuudet
     * kirjataan tauoiksi. Ilman jakoa kullekin sävelelle valitaan lähin kesto.
     */
    fun tahdiksi(
        sävelet: List<Ajoitettu>,
        alku: Double,
        tahtilaji: Tahtilaji,
        kestot: List<Pituus> = Pituus.kaikki,
        jaa: Boolean = false,
    ): Tahditus {
        // Descending order lets lähin return the largest length that fits; an empty list returns
        // no measures and no inexact flag.
        val vaihtoehdot = kestot.sortedByDescending(Pituus::leveys)
        val lyhin = vaihtoehdot.lastOrNull()?.leveys ?: return Tahditus(emptyList(), false)
        val kokoaja = Tahtikokoaja(tahtilaji.kesto, vaihtoehdot, lyhin)
        var epätarkka = false
        var kohdistin = alku
        for (sävel in sävelet) {
            val hiljaisuus = sävel.alku - kohdistin
            // Silences shorter than the shortest length are dropped, and negative gaps from
            // overlapping notes never add a rest.
            if (hiljaisuus >= lyhin - epsilon) kokoaja.lisää(hiljaisuus, null)
            if (jaa) {
                // Jaettaessa sävel pilkotaan kestoihin ja tarvittaessa
                // tahtiviivan kohdalta.
                kokoaja.lisää(sävel.kesto, sävel.korkeus)
            } else {
                // lähin takes the largest length not above the played one, else the shortest.
                // Example: 0.9 with lengths 1, 0.5 and 0.25 gives 0.5, and |0.5−0.9| = 0.4 exceeds
                // 0.135, so the result is marked inexact.
                val valinta = kokoaja.lähin(sävel.kesto)
                if (abs(valinta.leveys - sävel.kesto) > sävel.kesto * 0.15) epätarkka = true
                kokoaja.lisää(valinta.leveys, sävel.korkeus)
            }
            // The cursor follows the played end, not the written length, so the next gap is
            // measured from real time.
            kohdistin = sävel.loppu
        }
        kokoaja.päätä()
        return Tahditus(kokoaja.tahdit, epätarkka)
    }

    /**
     * Muuntaa nauhoitetut painallukset tahdeiksi. Ruudukko on kestoista lyhin.
     * [jakopiste]en alapuolella soitetut painallukset tulkitaan vasemman käden
     * soinnuiksi; ilman jakopistettä kaikki painallukset ovat oikeaa kättä.
     */
    fun nauhoite(
        painallukset: List<Painallus>,
        tahtilaji: Tahtilaji,
        sävellaji: Sävellaji,
        tila: Pyöristys = Pyöristys.selkeä,
        samanaikaisuus: Double,
        jakopiste: Int? = null,
        kestot: List<Pituus> = Pituus.kaikki,
    ): Nauhoitustulos {
        // The grid cell is the shortest allowed length; with no lengths, nothing is produced.
        val ruutu = kestot.minOfOrNull(Pituus::leveys) ?: return Nauhoitustulos(emptyList(), emptyList())
        val huomautukset = mutableListOf<Epävarmuus>()
        val oikealta = painallukset.filter { jakopiste == null || it.midi >= jakopiste }
        val vasemmalta = painallukset.filter { jakopiste != null && it.midi < jakopiste }

        // Oikeasta kädestä otetaan vain kuvionuottien alaan osuvat sävelet.
        val sävelet = mutableListOf<Ruutusävel>()
        for (p in oikealta.sortedBy(Painallus::alku)) {
            // getOrNull gives null when the pitch cannot be converted for this key, and such
            // presses are skipped.
            val korkeus = Askelsyöttö.korkeus(p.midi, sävellaji).getOrNull()
            if (korkeus == null) {
                lisaaHuomautus(huomautukset, "Kuvionuottien alan ulkopuolella soitetut sävelet jätettiin pois.")
                continue
            }
            // Only presses starting more than one cell before zero are dropped; with a cell of
            // 0.25 a start of −0.2 is kept and clamped to 0, while −0.3 is dropped.
            if (p.alku < -ruutu - epsilon) {
                lisaaHuomautus(huomautukset, "Esisyötön aikana soitetut sävelet jätettiin pois.")
                continue
            }
            // The end is clamped to at least the clamped start, so the length is never negative.
            sävelet += Ruutusävel(
                alku = p.alku.coerceAtLeast(0.0),
                loppu = p.loppu.coerceAtLeast(p.alku.coerceAtLeast(0.0)),
                korkeus = korkeus,
            )
        }

        // Kuvionuotit ovat yksiäänisiä: lähes yhtä aikaa alkaneista sävelistä
        // jätetään ylin.
        val yksittäiset = mutableListOf<Ruutusävel>()
        for (s in sävelet) {
            val edellinen = yksittäiset.lastOrNull()
            // The window is measured from the start of the note currently kept, which moves when a
            // higher note replaces it. With samanaikaisuus 0.05, starts 0.0 and 0.03 merge into
            // one note.
            if (edellinen != null && s.alku - edellinen.alku < samanaikaisuus) {
                lisaaHuomautus(
                    huomautukset,
                    "Yhtä aikaa soitetuista sävelistä jäi ylin, koska kuvionuotit ovat yksiäänisiä.",
                )
                if (s.korkeus.midi > edellinen.korkeus.midi) {
                    yksittäiset[yksittäiset.lastIndex] = s
                }
            } else {
                yksittäiset += s
            }
        }

        // Seuraavan sävelen päälle jatkuva sävel katkaistaan seuraavan alkuun.
        for (i in 0 until yksittäiset.lastIndex) {
            if (yksittäiset[i].loppu > yksittäiset[i + 1].alku) {
                yksittäiset[i].loppu = yksittäiset[i + 1].alku
            }
        }

        // Alut ja loput pyöristetään ruudukolle; kaksi säveltä ei ala samassa ruudussa.
        val ruudulla = mutableListOf<Ruutusävel>()
        for (s in yksittäiset) {
            // Example with cell 0.25: start 0.37 gives 1.48, which rounds to 1, so the start
            // becomes 0.25.
            var alku = pyöristetty(s.alku / ruutu) * ruutu
            // A note snapped into the same cell as the previous one is pushed one cell later, so
            // starts strictly increase.
            ruudulla.lastOrNull()?.let { alku = Math.max(alku, it.alku + ruutu) }
            val loppu = (pyöristetty(s.loppu / ruutu) * ruutu).coerceAtLeast(alku + ruutu)
            // Cutting the previous end to this start still leaves it at least one cell long,
            // because this start is at least one cell after the previous start.
            ruudulla.lastOrNull()?.let { viime -> viime.loppu = viime.loppu.coerceAtMost(alku) }
            ruudulla += Ruutusävel(alku, loppu, s.korkeus)
        }

        // Selkeässä tilassa alle iskun mittaiset tauot täytetään ja viimeinen
        // sävel jatketaan iskun rajalle.
        if (tila == Pyöristys.selkeä) {
            for (i in 0 until ruudulla.lastIndex) {
                val rako = ruudulla[i + 1].alku - ruudulla[i].loppu
                // Only gaps strictly shorter than a beat are closed; with a beat of 1.0 a gap of
                // 0.5 is filled, while a gap of 1.0 stays as a rest.
                if (rako > epsilon && rako < tahtilaji.isku - epsilon) {
                    ruudulla[i].loppu = ruudulla[i + 1].alku
                }
            }
            ruudulla.lastOrNull()?.let { viime ->
                val isku = tahtilaji.isku
                // Subtracting epsilon keeps an end already on a beat where it is: with beat 1.0,
                // 2.25 becomes 3.0 and 3.0 stays 3.0.
                viime.loppu = ceil((viime.loppu - epsilon) / isku) * isku
            }
        }

        // Huomautetaan sävelistä, jotka jaetaan tahtiviivan kohdalta tai useampaan kestoon.
        val tahti = tahtilaji.kesto
        val pituudet = kestot.map(Pituus::leveys).toSet()
        for (s in ruudulla) {
            // Compares the measure index of the start and of the end minus epsilon, so a note
            // ending exactly on a barline stays inside. With 4-quarter measures, 3.0..5.0 gives 0
            // and 1, so it is reported as crossing.
            if (floor((s.alku + epsilon) / tahti) != floor((s.loppu - epsilon) / tahti)) {
                lisaaHuomautus(huomautukset, "Tahdin yli jatkunut sävel jaettiin kahteen.")
            }
            else if (pituudet.none { kesto ->
                    abs(kesto - (s.loppu - s.alku)) < epsilon
                }
            ) {
                lisaaHuomautus(huomautukset, "Sävel, jonka kestoa kuvionuotit eivät esitä yhtenä symbolina, jaettiin kahteen.")
            }
        }
        val ajoitetut = ruudulla.map { Ajoitettu(it.alku, it.loppu - it.alku, it.korkeus) }
        // Splitting mode writes each note as exact length pieces, so the inexact flag is ignored
        // here.
        val tulos = tahdiksi(ajoitetut, 0.0, tahtilaji, kestot, jaa = true).tahdit.toMutableList()

        val nauhoitetut = soinnut(vasemmalta, tahtilaji, ruutu)
        for (viesti in nauhoitetut.huomautukset) lisaaHuomautus(huomautukset, viesti)
        // Keys are measure indices; the largest index tells whether chords reach past the melody.
        val viimeinen = nauhoitetut.tahdeittain.keys.maxOrNull()
        if (viimeinen != null && viimeinen >= tulos.size) {
            // Vasemman käden soinnut jatkuvat oikean käden tahtien yli:
            // lisätään taukotahteja sointujen loppuun asti.
            val kesto = tahtilaji.kesto
            val kokoaja = Tahtikokoaja(
                kesto,
                kestot.sortedByDescending(Pituus::leveys),
                ruutu,
            )
            // Pads with whole rest measures up to and including the last chord measure. Example: 2
            // melody measures and a last chord index of 3 in 4/4 adds 4 × 2 = 8 quarters, that is,
            // two measures.
            kokoaja.lisää(tahtilaji.kesto * (viimeinen + 1 - tulos.size), null)
            kokoaja.päätä()
            tulos += kokoaja.tahdit
        }
        for ((i, t) in nauhoitetut.tahdeittain) {
            // Replaces the chord list of the measure at that index with a copy of the measure.
            tulos[i] = tulos[i].copy(soinnut = t)
        }
        return Nauhoitustulos(tulos, huomautukset)
    }

    /** Tahdin sointupaikat neljäsosina: alku ja tarvittaessa tahdin puoliväli. */
    fun sointupaikat(tahtilaji: Tahtilaji): List<Double> = if (
        tahtilaji.sointuPuolivälissä
    ) {
        listOf(0.0, tahtilaji.kesto / 2)
    } else {
        listOf(0.0)
    }

    /**
     * The start is that of the press that opened the group; its members also include presses still
     * held from the previous group.
     */
    private class Sointuryhmä(val alku: Double, val jäsenet: MutableList<Painallus>)

    private class Paikansointu(val sointu: Sointu, val soi: Double)

    /**
     * Tunnistaa vasemman käden painalluksista soinnut ja sijoittaa ne tahtien
     * sointupaikoille. Samaan paikkaan osuneista soinnuista jää pisimpään soinut.
     */
    fun soinnut(
        painallukset: List<Painallus>,
        tahtilaji: Tahtilaji,
        ruutu: Double,
    ): Nauhoitetutsoinnut {
        val huomautukset = mutableListOf<String>()
        val ryhmät = mutableListOf<Sointuryhmä>()
        /**
         * Sorting by start and then pitch fixes the grouping order for presses that start
         * together.
         */
        for (p in painallukset.sortedWith(compareBy(Painallus::alku, Painallus::midi))) {
            val nykyinen = ryhmät.lastOrNull()
            // A press joins the current group only if every member still sounds past its start; ==
            // true turns the no-group case into false.
            val jatketaan = nykyinen?.let {
                it.jäsenet.all { jäsen -> jäsen.loppu > p.alku + epsilon }
            } == true
            if (jatketaan) {
                nykyinen.jäsenet += p
                continue
            }

            // Otherwise a new group carries over the presses still held. Example: C held 0..4 and
            // E 0..1, then G at 2 starts a group {C, G}.
            val pidetyt = nykyinen
                ?.jäsenet
                ?.filter { it.loppu > p.alku + epsilon }
                .orEmpty()
            ryhmät += Sointuryhmä(p.alku, (pidetyt + p).toMutableList())
        }

        val soinnut = mutableListOf<Pair<Double, Sointu>>()
        for (ryhmä in ryhmät) {
            // Same pre-input rule as for the melody: groups starting more than one cell before
            // zero are skipped.
            if (ryhmä.alku < -ruutu - epsilon) {
                huomautukset += "Esisyötön aikana soitetut sävelet jätettiin pois."
                continue
            }
            val sointu = Soinnuntunnistus.tunnista(ryhmä.jäsenet.map(Painallus::midi))
            if (sointu == null) {
                huomautukset += "Vasemman käden yksittäiset sävelet ohitettiin, koska sointuun tarvitaan vähintään kaksi säveltä."
                continue
            }
            // A name ending in "?" is still placed, only with a warning.
            if (sointu.nimi.endsWith("?")) {
                huomautukset += "Vasemman käden sointua ei tunnistettu, joten se merkittiin kysymysmerkillä."
            }
            soinnut += Math.max(ryhmä.alku, 0.0) to sointu
        }

        val paikat = sointupaikat(tahtilaji)
        /**
         * Slot length: in 4/4 with a halfway slot this is 2.0.
         */
        val väli = tahtilaji.kesto / paikat.size
        val paikoittain = LinkedHashMap<Int, Paikansointu>()
        for ((i, pari) in soinnut.withIndex()) {
            val (alku, sointu) = pari
            // The index counts slots from the start of the piece, and a chord up to one cell early
            // counts for the next slot. With slot 2 and cell 0.25, a start of 1.75 gives 2.000001
            // / 2, so slot 1.
            val paikka = floor((alku + ruutu + epsilon) / väli).toInt()
            val paikanAlku = Math.max(alku, paikka * väli)
            val loppu = Math.min(
                soinnut.getOrNull(i + 1)?.first ?: Double.POSITIVE_INFINITY,
                (paikka + 1) * väli,
            )
            // Sounding time lasts from the later of the chord start and the slot start until the
            // next chord start or the slot end. Example: a start of 1.8, slot 1 and the next chord
            // at 3.0 give 3.0 − 2.0 = 1.0.
            val soi = Math.max(0.0, loppu - paikanAlku)
            val aiempi = paikoittain[paikka]
            if (aiempi != null) {
                if (aiempi.sointu != sointu) {
                    huomautukset += "Samaan kohtaan osuneista soinnuista jäi pisimpään soinut, koska tahdissa on enintään kaksi sointua."
                }
                // Only a strictly longer time replaces the chord, so on a tie the earlier chord
                // stays.
                if (soi > aiempi.soi + epsilon) paikoittain[paikka] = Paikansointu(sointu, soi)
            } else {
                paikoittain[paikka] = Paikansointu(sointu, soi)
            }
        }
        val tahdeittain = LinkedHashMap<Int, MutableList<Tahdinsointu>>()
        for ((paikka, s) in paikoittain.entries.sortedBy { it.key }) {
            // Converts the global slot into a measure index and a slot within the measure.
            val tahti = paikka / paikat.size
            val kohta = paikka % paikat.size
            // A second-slot chord equal to the first-slot chord of the same measure is not
            // repeated; if the first slot is empty, it is kept.
            if (kohta > 0 && paikoittain[paikka - kohta]?.sointu == s.sointu) continue
            tahdeittain.getOrPut(tahti) { mutableListOf() } += Tahdinsointu(paikat[kohta], s.sointu)
        }
        return Nauhoitetutsoinnut(tahdeittain, huomautukset)
    }

    data class Nauhoitetutsoinnut(
        val tahdeittain: Map<Int, List<Tahdinsointu>>,
        val huomautukset: List<String>,
    )

    data class Nauhoitustulos(val tahdit: List<Tahti>, val huomautukset: List<Epävarmuus>)

    /**
     * Fills measures of tahdinNeljäsosat quarters with the given lengths, largest first. Callers
     * call lisää any number of times and then päätä once, after which tahdit holds all finished
     * measures.
     */
    class Tahtikokoaja(
        val tahdinNeljäsosat: Double,
        val vaihtoehdot: List<Pituus>,
        val lyhin: Double
    ) {
        val tahdit = mutableListOf<Tahti>()
        var nykyinen = mutableListOf<Tapahtuma>()
        var käytetty = 0.0

        /**
         * Room left in the open measure.
         */
        val tilaa get() = tahdinNeljäsosat - käytetty

        /** Suurin kestovaihtoehto, joka mahtuu annettuun tilaan; muuten lyhin. */
        fun lähin(neljäsosia: Double): Pituus =
            vaihtoehdot.firstOrNull { it.leveys <= neljäsosia + epsilon } ?: vaihtoehdot.last()

        fun sulje() {
            // Only a leading empty measure is skipped; once measures exist, an empty one would
            // still be added.
            if (nykyinen.isEmpty() && tahdit.isEmpty()) return
            tahdit += Tahti(nykyinen)
            nykyinen = mutableListOf()
            käytetty = 0.0
        }

        fun lisää(neljäsosia: Double, korkeus: Korkeus?) {
            var jäljellä = neljäsosia
            while (jäljellä >= lyhin - epsilon) {
                // Tahti suljetaan, kun siihen ei mahdu lyhintäkään kestoa.
                if (tilaa < lyhin - epsilon) sulje()
                // Each piece is capped by both what is left and the room in the measure, so a note
                // crossing a barline is split. Example: with 3 of 4 quarters used and lengths 4,
                // 2, 1 and 0.5, adding 2 gives 1 in this measure and 1 in the next. A remainder
                // shorter than the shortest length is dropped.
                val valinta = lähin(min(jäljellä, tilaa))
                nykyinen += tapahtuma(korkeus, valinta)
                jäljellä -= valinta.leveys
                käytetty += valinta.leveys
                if (tilaa < lyhin - epsilon) sulje()
            }
        }

        fun päätä() {
            // With an empty open measure nothing is padded, so no extra measure is created.
            if (nykyinen.isEmpty()) return
            // Vajaa viimeinen tahti täytetään tauoilla.
            while (tilaa >= lyhin - epsilon) {
                // Pads with the largest fitting rests: 1.5 quarters of room with lengths 1 and 0.5
                // gives rests of 1 and 0.5.
                val valinta = lähin(tilaa)
                nykyinen += tapahtuma(null, valinta)
                käytetty += valinta.leveys
            }
            sulje()
        }

        companion object {
            /**
             * A null pitch gives a rest, and otherwise a note carrying the pitch, both with the
             * length and dot of the chosen Pituus.
             */
            fun tapahtuma(korkeus: Korkeus?, pituus: Pituus): Tapahtuma {
                if (korkeus == null) return Tauko(
                    pituus.kesto,
                    pituus.pisteellinen
                )
                return Sävel(
                    korkeus.sävelnimi,
                    kesto = pituus.kesto,
                    pisteellinen = pituus.pisteellinen
                ).korkeudella(korkeus)
            }
        }
    }

    /**
     * The end is mutable because the trimming, snapping and gap-filling steps change it in place.
     */
    private class Ruutusävel(val alku: Double, var loppu: Double, val korkeus: Korkeus)

    /** Liukulukuvertailujen toleranssi. */
    const val epsilon = 1e-6

    /**
     * Rounds halves away from zero: 1.5 gives 2 and −1.5 gives −2.
     */
    private fun pyöristetty(x: Double): Double = if (x >= 0) floor(x + 0.5) else -floor(-x + 0.5)

    private fun lisaaHuomautus(huomautukset: MutableList<Epävarmuus>, viesti: String) {
        val uusi = Epävarmuus(null, viesti, Epävarmuus.Lähde.validointi)
        // Messages are deduplicated by text, so repeated events give one warning.
        if (huomautukset.none { it.viesti == uusi.viesti }) {
            huomautukset += uusi
        }
    }
}
