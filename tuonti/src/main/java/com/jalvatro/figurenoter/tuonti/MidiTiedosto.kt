/*
 * Reads a Standard MIDI File byte by byte and turns it into a figure-notation piece (Kappale) with
 * extra tracks. `lue` uses the `Lukija` cursor to check the header and walk each MTrk chunk.
 * `lueRaita` pairs note-on and note-off events into `Nuotti` values and keeps channel 9 notes
 * apart as drums. `tuo` then picks the main track and derives the time signature, key, start tick
 * and tempo. It converts each sounding track through `pudotaPäällekkäiset` and `jaaTahteihin`, and
 * the drum notes through `rumpuraidat`. Every step appends its warnings to one shared
 * `epävarmuudet` list that ends up in the piece.
 */
package com.jalvatro.figurenoter.tuonti

import com.jalvatro.figurenoter.ydin.Epävarmuus
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kappalelaji
import com.jalvatro.figurenoter.ydin.Korkeus
import com.jalvatro.figurenoter.ydin.Rumpu
import com.jalvatro.figurenoter.ydin.Rytmikvantisointi
import com.jalvatro.figurenoter.ydin.Soitin
import com.jalvatro.figurenoter.ydin.Sävelala
import com.jalvatro.figurenoter.ydin.Sävellaji
import com.jalvatro.figurenoter.ydin.Sävelnimi
import com.jalvatro.figurenoter.ydin.Syötevirhe
import com.jalvatro.figurenoter.ydin.Tahti
import com.jalvatro.figurenoter.ydin.Tahtilaji
import com.jalvatro.figurenoter.ydin.Tempo
import com.jalvatro.figurenoter.ydin.isku
import com.jalvatro.figurenoter.ydin.kesto
import com.jalvatro.figurenoter.ydin.kirjoitusasu
import com.jalvatro.figurenoter.ydin.oletusRaidanNimi

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Standard MIDI File (.mid) -tuonti ilman kolmatta osapuolta.
 */
object MidiTiedosto {

    /**
     * Tuo MIDI-tiedosto [data] kappaleeksi.
     */
    fun tuo(
        data: ByteArray,
        oletusnimi: String = "Nimetön",
        raidanOletusnimi: (Int) -> String = ::oletusRaidanNimi,
        rummunNimi: (Rumpu) -> String = { rumpu -> rumpu.nimi },
    ): Kappale {
        // `lue` returns null for a wrong header, for no tracks, or for a track chunk that runs
        // past the data; each of these becomes a Syötevirhe with a hint.
        val tiedosto = lue(data)
            ?: throw Syötevirhe(
                "Tiedostoa ei voitu lukea MIDI-tiedostona.",
                "Tarkista että tiedosto on .mid-muotoa.",
            )
        // Only tracks with pitched (non-channel-9) notes count here, so drum-only tracks drop out;
        // their drum notes are collected later from every track's `rummut`.
        val soivat = tiedosto.raidat.filter { it.nuotit.isNotEmpty() }
        // The main track is the first sounding track with a lyric meta event, otherwise the first
        // sounding track. For sounding tracks [A, B with lyrics] the index is 1.
        val indeksi = soivat.indexOfFirst { it.sanoja }.takeIf { it >= 0 }
            ?: soivat.indices.firstOrNull()
            ?: throw Syötevirhe(
                "MIDI-tiedostosta ei löytynyt yhtään säveltä.",
                "Tarkista että tiedostossa on melodia eikä pelkkiä ohjaustietoja.",
            )
        val raita = soivat[indeksi]
        // This note is always added, because the import never brings lyrics or chords.
        val epävarmuudet = mutableListOf(
            Epävarmuus(
                null,
                "MIDI-tiedostossa ei ole laulun sanoja eikä sointuja. Ne on lisättävä itse.",
                Epävarmuus.Lähde.validointi,
            )
        )
        // The file's time signature is used only if the numerator is positive and the denominator
        // is allowed; `lueRaita` stores 0 for a huge exponent, which fails the check and falls
        // back to 4/4.
        val tahtilaji = tiedosto.tahtilaji
            ?.takeIf { it.first > 0 && it.second in Tahtilaji.sallitutNimittäjät }
            ?.let { Tahtilaji(it.first, it.second) }
            ?: Tahtilaji.neljäNeljäsosaa
        // Uses the first key-signature event (signed sharp/flat count, minor flag), otherwise C.
        val sävellaji = tiedosto.sävellaji?.let { Sävellaji(it.first, it.second) }
            ?: Sävellaji(Sävelnimi.c)
        // Bar length in ticks, since ppq is ticks per quarter note; a kesto of 4 with ppq 480
        // gives 1920.
        val tahdinTikit = tahtilaji.kesto * tiedosto.ppq
        // Alku pyöristetään alaspäin sen tahdin alkuun, jossa ensimmäinen sävel soi.
        val alku = floor(
            (soivat.flatMap { s -> s.nuotit.map { it.tikit } }.minOrNull() ?: 0) / tahdinTikit,
        ) * tahdinTikit
        // `alku` looks only at pitched notes. A first note at tick 2500 with 1920-tick bars gives
        // 1920. Every track, drums included, is split from that same tick, so the bars line up.
        val tahdit = tuoTahdiksi(tiedosto, sävellaji, epävarmuudet, alku, tahtilaji, raita)
        // The other sounding tracks are converted like the main one, then the drum tracks follow;
        // drum notes come from all tracks, the main one included.
        val muut = (soivat.indices.filter { it != indeksi }.map { i ->
            Tuoturaita(
                soivat[i].nimi,
                soivat[i].ohjelma,
                tuoTahdiksi(tiedosto, sävellaji, epävarmuudet, alku, tahtilaji, soivat[i]),
            )
        } + rumpuraidat(
            tiedosto.raidat.flatMap { it.rummut },
            tiedosto.ppq,
            alku,
            tahtilaji,
            epävarmuudet,
            rummunNimi,
        ))
        // The first track's name is a title candidate only when it has no pitched notes. Otherwise
        // the main track's name is used, then `oletusnimi`; names that are blank after trimming
        // are skipped.
        val johtoraidanNimi = tiedosto.raidat.firstOrNull()?.let { if (it.nuotit.isEmpty()) it.nimi else null }
        val nimi = listOf(johtoraidanNimi, raita.nimi)
            .mapNotNull { it?.trimVälilyönnit() }
            .firstOrNull { it.isNotEmpty() }
            ?: oletusnimi
        // The tempo meta value is microseconds per quarter note, so 500000 gives 60000000 / 500000
        // = 120 before `Tempo.rajattu`. A missing or non-positive value leaves the tempo null.
        return Kappale(
                laji = Kappalelaji.kuvionuotti,
                nimi = nimi,
                sävellaji = sävellaji,
                tahtilaji = tahtilaji,
                tempo = tiedosto.tempo
                    ?.takeIf { it > 0 }
                    ?.let { Tempo.rajattu((60_000_000.0 / it).roundToInt().toDouble()) },
                tahdit = tahdit,
                epävarmuudet = epävarmuudet,
            ).liitäRaidat(
            muut,
            raita.nimi,
            raita.ohjelma,
            raidanOletusnimi,
        )
    }

    /**
     * Builds one drum track for each instrument that is hit, in `Rumpu.entries` order. Only note
     * onsets are used; the MIDI note lengths are ignored.
     */
    fun rumpuraidat(
        nuotit: List<Nuotti>,
        ppq: Int,
        alku: Double,
        tahtilaji: Tahtilaji,
        epävarmuudet: MutableList<Epävarmuus>,
        rummunNimi: (Rumpu) -> String = { rumpu -> rumpu.nimi },
    ): List<Tuoturaita> {
        val rummuittain = LinkedHashMap<Rumpu, MutableList<Int>>()
        var ohitettu = false
        for (nuotti in nuotit) {
            // Drops hits before `alku`; the small tolerance absorbs rounding, because `alku` is a
            // Double.
            if (nuotti.tikit < alku - 1e-9) continue
            val rumpu = Rumpu.gmSävelestä(nuotti.midi)
            // Notes that `gmSävelestä` cannot map are dropped, and one shared warning is recorded
            // after the loop.
            if (rumpu == null) {
                ohitettu = true
                continue
            }
            rummuittain.getOrPut(rumpu) { ArrayList() }.add(nuotti.tikit)
        }
        if (ohitettu) {
            epävarmuudet.merkitseKerran(
                null,
                "Osa lyömäsoittimista jätettiin pois, koska rumpusetissä ei ole niitä.",
            )
        }
        // Beat length in ticks, truncated to a whole number.
        val iskunTikit = (tahtilaji.isku * ppq).toInt()
        // Duplicates are removed and the hits sorted, since several tracks can hit the same drum
        // on the same tick. With ppq 480 and a 480-tick beat, hits at 0, 240 and 1200 get lengths
        // 240, 480 and 480 ticks, i.e. 0.5, 1 and 1.
        return Rumpu.entries.mapNotNull { rumpu ->
            rummuittain[rumpu]?.distinct()?.sorted()?.takeIf { it.isNotEmpty() }?.let { alut ->
                // Isku kestää seuraavaan iskuun asti, enintään yhden iskun verran.
                val lyönnit = alut.indices.map { n ->
                    val seuraava = if (n + 1 < alut.size) alut[n + 1] else alut[n] + iskunTikit
                    // Times are divided by ppq into the same units as the pitched notes, which is
                    // why `jaaTahteihin` also gets `alku / ppq`.
                    Rytmikvantisointi.Ajoitettu(
                        alut[n].toDouble() / ppq,
                        min(seuraava - alut[n], iskunTikit).toDouble() / ppq,
                        rumpu.korkeus,
                    )
                }
                // A drum track has no program number and uses `Soitin.rummut`.
                Tuoturaita(
                    rummunNimi(rumpu),
                    null,
                    jaaTahteihin(lyönnit, alku / ppq, tahtilaji, epävarmuudet),
                    Soitin.rummut,
                )
            }
        }
    }

    /**
     * MIDI note number, start tick and length in ticks.
     */
    data class Nuotti(val midi: Int, val tikit: Int, val kesto: Int)
    /**
     * `nimi` comes from the first track-name event and `ohjelma` from the first program change
     * outside channel 9. `sanoja` becomes true on any lyric event, and `rummut` holds the channel
     * 9 notes.
     */
    class Raita(
        var nimi: String? = null,
        val nuotit: MutableList<Nuotti> = ArrayList(),
        var ohjelma: Int? = null,
        var sanoja: Boolean = false,
        val rummut: MutableList<Nuotti> = ArrayList(),
    )
    /**
     * The meta values hold the first occurrence in file order across all tracks. `tahtilaji`
     * stores the denominator itself (a power of two), and `tempo` is in microseconds per quarter
     * note.
     */
    class Tiedosto(
        val ppq: Int,
        val raidat: MutableList<Raita>,
        var tahtilaji: Pair<Int, Int>? = null,
        var sävellaji: Pair<Int, Boolean>? = null,
        var tempo: Int? = null,
    )

    /**
     * A big-endian cursor whose reads return null past the end instead of throwing.
     */
    private class Lukija(val tavut: ByteArray) {
        var kohta = 0

        fun tavu(): Int? {
            if (kohta >= tavut.size) return null
            return tavut[kohta++].toInt() and 0xFF
        }

        /**
         * Bytes 0x01 0xE0 give 480.
         */
        fun luku16(): Int? {
            val a = tavu() ?: return null
            val b = tavu() ?: return null
            return (a shl 8) or b
        }

        /**
         * Returned as a Long so that lengths up to 0xFFFFFFFF stay non-negative.
         */
        fun luku32(): Long? {
            val a = luku16() ?: return null
            val b = luku16() ?: return null
            return (a.toLong() shl 16) or b.toLong()
        }

        fun teksti(pituus: Int): String? {
            if (kohta + pituus > tavut.size) return null
            // The bytes are decoded as UTF-8.
            val s = tavut.decodeToString(kohta, kohta + pituus)
            kohta += pituus
            return s
        }

        /**
         * Reads a variable-length quantity of 7 bits per byte, where the high bit means more
         * follows. For example, 0x81 0x00 gives 128. It returns null if the data ends or a fifth
         * byte would be needed.
         */
        fun vaihtuvaPituus(): Int? {
            var arvo = 0
            repeat(4) {
                val t = tavu() ?: return null
                arvo = (arvo shl 7) or (t and 0x7F)
                if (t and 0x80 == 0) return arvo
            }
            return null
        }

        fun ohita(määrä: Int) {
            // A negative amount is ignored. The cursor may pass the end, after which `tavu`
            // returns null.
            kohta += max(0, määrä)
        }
    }

    /** Lukee SMF-tiedoston raidoineen, jatkuvat ajat yhdistettyinä tikeiksi. */
    fun lue(data: ByteArray): Tiedosto? {
        val l = Lukija(data)
        if (l.teksti(4) != "MThd") return null
        val otsakkeenPituus = l.luku32() ?: return null
        if (otsakkeenPituus < 6) return null
        // The format word is read and discarded.
        l.luku16() ?: return null // tyyppi ei kerro tarvittavaa
        val raitoja = l.luku16() ?: return null
        val jako = l.luku16() ?: return null
        // Header bytes beyond the six known ones are skipped.
        l.ohita((otsakkeenPituus - 6).toInt())
        // A SMPTE division (top bit set) or zero falls back to 480 ticks per quarter.
        val ppq = if (jako and 0x8000 == 0 && jako > 0) jako else 480

        val tiedosto = Tiedosto(ppq, ArrayList())
        // Reading stops at the first chunk that is not MTrk or at a short read. A chunk that runs
        // past the data rejects the whole file.
        for (r in 0 until raitoja) {
            if (l.teksti(4) != "MTrk") break
            val pituus = l.luku32() ?: break
            val loppu = l.kohta + pituus
            if (loppu > l.tavut.size) return null
            tiedosto.raidat.add(lueRaita(l, loppu.toInt(), tiedosto))
            // The cursor jumps to the chunk end wherever `lueRaita` stopped, for example at
            // end-of-track.
            l.kohta = loppu.toInt()
        }
        if (tiedosto.raidat.isEmpty()) return null
        return tiedosto
    }

    /**
     * Adds up the deltas into absolute ticks and supports running status. `soivat` maps a
     * channel-and-note key to a queue of open start ticks.
     */
    private fun lueRaita(l: Lukija, loppu: Int, tiedosto: Tiedosto): Raita {
        val raita = Raita()
        var tikit = 0
        var juokseva = 0
        val soivat = HashMap<Int, MutableList<Int>>()
        while (l.kohta < loppu) {
            val delta = l.vaihtuvaPituus() ?: break
            var tila = l.tavu() ?: break
            tikit += delta
            // A data byte where a status byte is expected reuses the last channel status, so the
            // cursor backs up to read it as data. Only the channel branch updates `juokseva`.
            if (tila < 0x80) {
                l.kohta--
                tila = juokseva
            }
            when (tila) {
                0xFF -> {
                    val tyyppi = l.tavu() ?: return raita
                    val pituus = l.vaihtuvaPituus() ?: return raita
                    val alku = l.kohta
                    // The content is clipped to the end of the data.
                    val sisältö = l.tavut.copyOfRange(
                        min(alku, l.tavut.size),
                        min(alku + pituus, l.tavut.size),
                    )
                    when {
                        tyyppi == 0x03 && raita.nimi == null -> raita.nimi = sisältö.decodeToString()
                        tyyppi == 0x05 -> raita.sanoja = true
                        // The denominator is stored as a power of two: bytes 6 and 3 give 6/8, and
                        // an exponent of 31 or more gives 0.
                        tyyppi == 0x58 && sisältö.size >= 2 && tiedosto.tahtilaji == null ->
                            tiedosto.tahtilaji = (sisältö[0].toInt() and 0xFF) to
                                (sisältö[1].toInt() and 0xFF).let { if (it < 31) 1 shl it else 0 }
                        tyyppi == 0x51 && sisältö.size >= 3 && tiedosto.tempo == null ->
                            tiedosto.tempo = ((sisältö[0].toInt() and 0xFF) shl 16) or
                                ((sisältö[1].toInt() and 0xFF) shl 8) or
                                (sisältö[2].toInt() and 0xFF)
                        // The first byte keeps its sign (sharps positive, flats negative); a
                        // second byte of 1 means minor.
                        tyyppi == 0x59 && sisältö.size >= 2 && tiedosto.sävellaji == null ->
                            tiedosto.sävellaji = sisältö[0].toInt() to
                                ((sisältö[1].toInt() and 0xFF) == 1)
                        tyyppi == 0x2F -> return raita // raidan loppu
                    }
                    // Skips the content by its declared length, even when it was clipped.
                    l.kohta = alku + pituus
                }
                // SysEx data is skipped by its stated length.
                0xF0, 0xF7 -> l.ohita(l.vaihtuvaPituus() ?: return raita)
                else -> {
                    juokseva = tila
                    val laji = tila and 0xF0
                    val kanava = tila and 0x0F
                    // Program change and channel pressure carry one data byte, all other channel
                    // messages two.
                    val datatavuja = if (laji == 0xC0 || laji == 0xD0) 1 else 2
                    val d1 = l.tavu() ?: return raita
                    // A missing second byte counts as 0.
                    val d2 = if (datatavuja == 2) (l.tavu() ?: 0) else 0
                    // For example, channel 9 with note 36 gives 9 × 128 + 36 = 1188.
                    val avain = (kanava shl 7) or (d1 and 0x7F)
                    if (laji == 0xC0 && raita.ohjelma == null && kanava != 9) {
                        raita.ohjelma = d1 and 0x7F
                    }
                    when {
                        // A note-on with velocity 0 falls through to the next branch and ends the
                        // note.
                        laji == 0x90 && d2 > 0 -> soivat.getOrPut(avain) { ArrayList() }.add(tikit)
                        laji == 0x80 || laji == 0x90 -> lueRaitaLopeta(soivat, raita, avain, tikit)
                    }
                }
            }
        }
        // Notes still open when the track ends stay in `soivat` and are not added.
        return raita
    }

    /**
     * Muuntaa nuotit ajoitetuiksi säveliksi ja jättää päällekkäisistä
     * sävelistä vain ylimmän, koska kuvionuotit ovat yksiäänisiä.
     */
    fun pudotaPäällekkäiset(
        nuotit: List<Nuotti>,
        ppq: Int,
        sävellaji: Sävellaji,
        epävarmuudet: MutableList<Epävarmuus>,
    ): List<Rytmikvantisointi.Ajoitettu> {
        // Times are in ppq units, so tick 960 at ppq 480 becomes 2.0.
        val tulos = Rytmikvantisointi.pudotaPäällekkäiset(
            nuotit.map { n ->
                Rytmikvantisointi.Ajoitettu(
                    n.tikit.toDouble() / ppq,
                    n.kesto.toDouble() / ppq,
                    korkeudeksi(n.midi, sävellaji),
                )
            },
        )
        if (tulos.pudotettu) {
            epävarmuudet.merkitseKerran(
                null,
                "Tiedostossa oli päällekkäisiä säveliä. Kustakin jäi ylin, koska kuvionuotit ovat yksiäänisiä.",
            )
        }
        // A zero-length note, such as an on and off on the same tick, gets a length of 1.0.
        return tulos.sävelet.map { n ->
            if (n.kesto <= 0.0) n.copy(kesto = 1.0) else n
        }
    }

    private fun jaaTahteihin(
        sävelet: List<Rytmikvantisointi.Ajoitettu>,
        alku: Double,
        tahtilaji: Tahtilaji,
        epävarmuudet: MutableList<Epävarmuus>,
    ): List<Tahti> {
        // Rounding of lengths into notation values is reported through `merkitseKerran`.
        val tulos = Rytmikvantisointi.tahdiksi(sävelet, alku, tahtilaji)
        if (tulos.epätarkka) {
            epävarmuudet.merkitseKerran(
                null,
                "Osa sävelten kestoista pyöristettiin lähimpään kuvionuottikestoon. Tarkista rytmi.",
            )
        }
        return tulos.tahdit
    }

    private fun korkeudeksi(midi: Int, sävellaji: Sävellaji): Korkeus {
        // Clamps the note number to `Sävelala`'s range and spells it according to the key.
        val rajattu = min(Sävelala.suurin, max(Sävelala.pienin, midi))
        return Korkeus(rajattu, sävellaji.kirjoitusasu(rajattu))!!
    }

    private fun tuoTahdiksi(
        tiedosto: Tiedosto, sävellaji: Sävellaji,
        epävarmuudet: MutableList<Epävarmuus>,
        alku: Double, tahtilaji: Tahtilaji, r: Raita,
    ): List<Tahti> {
        // Notes are appended when they end, not when they start, so they must be sorted by start
        // tick first.
        val yksiääniset = pudotaPäällekkäiset(
            r.nuotit.sortedBy { it.tikit }, tiedosto.ppq, sävellaji, epävarmuudet,
        )
        return jaaTahteihin(yksiääniset, alku / tiedosto.ppq, tahtilaji, epävarmuudet)
    }

    private fun lueRaitaLopeta(
        soivat: HashMap<Int, MutableList<Int>>, raita: Raita, avain: Int, hetki: Int,
    ) {
        // A note-off with no open start for its key is ignored.
        val alut = soivat[avain]?.takeIf { it.isNotEmpty() } ?: return
        // Matching is first-in-first-out: with ons at 0 and 100 and an off at 200 on one key, the
        // note starting at 0 gets length 200.
        val alku = alut.removeAt(0)
        // Avaimessa on kanava ja sävel; GM:n rummut soivat kanavalla 9 (nollasta laskien).
        val nuotti = Nuotti(avain and 0x7F, alku, hetki - alku)
        if (avain shr 7 == 9) raita.rummut.add(nuotti) else raita.nuotit.add(nuotti)
    }

}
