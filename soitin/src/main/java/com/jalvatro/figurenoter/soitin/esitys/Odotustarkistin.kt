/*
 * Judges the notes being heard against a gate's expected melody note, chord, or both, keeping
 * state across repeated calls within one gate. Each call to arvioi records when each note began,
 * keeps only notes that are loud enough and have lasted long enough, and splits them at jakopiste.
 * Notes at or above it count as melody and notes below it as chord; the split applies when jaettu
 * is set or when the gate expects both. Chord tones are collected across calls, so a chord may be
 * played one note at a time. seuraavaPortti must be called when moving to the next gate.
 */
package com.jalvatro.figurenoter.soitin.esitys

import com.jalvatro.figurenoter.ydin.Korkeus
import com.jalvatro.figurenoter.ydin.Soinnuntunnistus
import com.jalvatro.figurenoter.ydin.Sointu
import com.jalvatro.figurenoter.ydin.Sointulaatu
import com.jalvatro.figurenoter.ydin.Säestysvaihe
import com.jalvatro.figurenoter.ydin.midi
import com.jalvatro.figurenoter.ydin.midit
import com.jalvatro.figurenoter.ydin.pohjaMidi

/**
 * Checks the notes being heard against what the current gate expects:
 * a melody note, a chord, or both (split at [jakopiste]).
 */
class Odotustarkistin(
    val taso: Vaatimustaso,
    val jakopiste: Int,
    val ominaisuudet: Syötteenominaisuudet,
    val jaettu: Boolean = false,
    val vaihe: Säestysvaihe = Säestysvaihe.oletus,
) {
    enum class Arvio { oikein, väärin }

    /**
     * Wrong notes counted in the current gate; seuraavaPortti resets it to zero.
     */
    var vääriä = 0
        private set

    // When each currently sounding note was first heard.
    private var ensinKuultu: MutableMap<Int, Double> = LinkedHashMap()

    // Notes already judged, so a held wrong note is counted only once.
    private val arvioidut: MutableSet<Int> = LinkedHashSet()

    // Notes still held over from the previous gate; they are ignored until released.
    private val käytetyt: MutableSet<Int> = LinkedHashSet()

    // Chord tones collected during this gate.
    private val kertyneet: MutableSet<Int> = LinkedHashSet()

    private var melodiaOk = false
    private var sointuOk = false

    /**
     * Returns oikein once every expected part has matched at some call in this gate, because the
     * flags stay set. Returns väärin when newly stable notes fail, and null while still waiting
     * with no new wrong note.
     */
    fun arvioi(soivat: Soivat, portti: Portti, hetki: Double): Arvio? {
        // The 1e-9 tolerance keeps a value exactly at the threshold from being lost to rounding.
        val kuuluvat = soivat.sävelet.filter { it.value >= ominaisuudet.kynnys - 1e-9 }.keys

        // Dropping released notes means a re-struck note gets a fresh start time.
        ensinKuultu = ensinKuultu.filterKeys { it in kuuluvat }.toMutableMap()
        for (midi in kuuluvat) {
            if (ensinKuultu[midi] == null) {
                ensinKuultu[midi] = hetki
            }
        }
        arvioidut.retainAll(kuuluvat)
        käytetyt.retainAll(kuuluvat)

        // Only notes that have sounded long enough count.
        val vakaat = kuuluvat.filter {
            // With vakausaika 0.05 and a note first heard at 1.00, the note is still unstable at
            // 1.04 and stable from 1.05.
            hetki - ensinKuultu.getValue(it) >= ominaisuudet.vakausaika - 1e-9
        }.toSet() - käytetyt

        // With jakopiste 60 and stable notes {48, 64}, the melody gets {64} and the chord gets
        // {48}.
        val jaa = jaettu || (portti.sävel != null && portti.sointu != null)

        val melodiaSävelet: Set<Int> = when {
            portti.sävel == null -> emptySet()
            jaa -> vakaat.filter { it >= jakopiste }.toSet()
            else -> vakaat
        }
        val sointuSävelet: Set<Int> = when {
            portti.sointu == null -> emptySet()
            jaa -> vakaat.filter { it < jakopiste }.toSet()
            else -> vakaat
        }

        portti.sointu?.let { odotettu ->
            kertyneet.addAll(sointuSävelet.filter { kuuluu(it, odotettu) })
        }

        portti.sävel?.let { odotettu ->
            if (melodiaSävelet.any { sopii(it, odotettu) }) {
                melodiaOk = true
            }
        }

        portti.sointu?.let { odotettu ->
            if (sopii((sointuSävelet + kertyneet).toList(), odotettu, portti.vaihe ?: vaihe)) {
                sointuOk = true
            }
        }

        if ((portti.sävel != null && !melodiaOk) || (portti.sointu != null && !sointuOk)) {
            // Each stable note is judged only once while it is held.
            val uudet = vakaat - arvioidut
            arvioidut.addAll(uudet)
            val väärät = uudet.filter { midi ->
                val sävel = portti.sävel
                val sointu = portti.sointu
                when {
                    midi in melodiaSävelet && sävel != null -> !sopii(midi, sävel)
                    // A note outside both sets, such as a note above jakopiste when the gate
                    // expects only a chord, never counts as wrong.
                    midi in sointuSävelet && sointu != null -> !kuuluu(midi, sointu)
                    else -> false
                }
            }
            if (väärät.isEmpty()) {
                return null
            }
            vääriä += väärät.size
            return Arvio.väärin
        }
        return Arvio.oikein
    }

    fun seuraavaPortti() {
        vääriä = 0
        melodiaOk = false
        sointuOk = false
        kertyneet.clear()
        // Notes still sounding are carried over so that they cannot satisfy the next gate until
        // they are released.
        käytetyt.addAll(ensinKuultu.keys)
        arvioidut.clear()
    }

    private fun sopii(midi: Int, odotettu: Korkeus): Boolean {
        // Otherwise only the pitch class is compared, so 72 matches an expected 60.
        if (taso == Vaatimustaso.tarkka && ominaisuudet.oktaaviLuotettava) {
            return midi == odotettu.midi
        }
        return luokka(midi) == luokka(odotettu.midi)
    }

    private fun sopii(sävelet: List<Int>, odotettu: Sointu, vaihe: Säestysvaihe): Boolean {
        if (sävelet.isEmpty()) {
            return false
        }
        val pohja = pohjanLuokka(odotettu)
        // On the easy level the root alone is enough.
        if (taso == Vaatimustaso.helppo && sävelet.any { luokka(it) == pohja }) {
            return true
        }
        if (vaihe != Säestysvaihe.kolmisointu) {
            // Every pitch class of the expected voicing must be present, and extra notes are
            // allowed.
            return sävelet.map { luokka(it) }.toSet()
                .containsAll(odotettu.midit(vaihe).map { luokka(it) })
        }
        // For a triad, the root and quality must match, and for quality muu the name must match as
        // well.
        val tunnistettu = Soinnuntunnistus.tunnista(sävelet) ?: return false
        return pohjanLuokka(tunnistettu) == pohja &&
            tunnistettu.laatu == odotettu.laatu &&
            (odotettu.laatu != Sointulaatu.muu || tunnistettu.nimi == odotettu.nimi)
    }

    private fun kuuluu(midi: Int, sointu: Sointu): Boolean {
        val luokat = sointu.midit(Säestysvaihe.kolmisointu).map { luokka(it) }.toSet()
        // An empty set of chord tones accepts any note.
        return luokat.isEmpty() || luokka(midi) in luokat
    }

    private companion object {
        // Pitch class 0..11, also for negative values.
        fun luokka(midi: Int): Int = (midi % 12 + 12) % 12

        fun pohjanLuokka(sointu: Sointu): Int = luokka(sointu.pohjaMidi)
    }
}
