/*
 * Converts a MusicXML byte array into a figure-notation Kappale. It checks the root element and
 * picks one part as the melody. A fresh Tahtilukija then reads that part's measures in document
 * order. The reader carries divisions, the chosen voice and staff, and an open volta ending from
 * one measure to the next, so each part needs its own reader. The remaining parts go through
 * muutRaidat and are attached with liitäRaidat. Dropped or approximated content is reported
 * through merkitseKerran into one shared epävarmuudet list instead of aborting the import.
 */
package com.jalvatro.figurenoter.tuonti

import com.jalvatro.figurenoter.ydin.Epävarmuus
import com.jalvatro.figurenoter.ydin.Etumerkki
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kappalelaji
import com.jalvatro.figurenoter.ydin.Kesto
import com.jalvatro.figurenoter.ydin.Oktaavi
import com.jalvatro.figurenoter.ydin.Pituus
import com.jalvatro.figurenoter.ydin.Poikkeussävel
import com.jalvatro.figurenoter.ydin.Rumpu
import com.jalvatro.figurenoter.ydin.Sointu
import com.jalvatro.figurenoter.ydin.Sävel
import com.jalvatro.figurenoter.ydin.Sävellaji
import com.jalvatro.figurenoter.ydin.Sävelnimi
import com.jalvatro.figurenoter.ydin.Syötevirhe
import com.jalvatro.figurenoter.ydin.Tahdinsointu
import com.jalvatro.figurenoter.ydin.Tahti
import com.jalvatro.figurenoter.ydin.Tahtilaji
import com.jalvatro.figurenoter.ydin.Tapahtuma
import com.jalvatro.figurenoter.ydin.Tauko
import com.jalvatro.figurenoter.ydin.Tempo
import com.jalvatro.figurenoter.ydin.kesto
import com.jalvatro.figurenoter.ydin.leveys
import com.jalvatro.figurenoter.ydin.leveysYksikköinä
import com.jalvatro.figurenoter.ydin.oletusRaidanNimi
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * MusicXML-tiedostojen tuonti kuvionuottikappaleeksi.
 */
object MusicXML {

    /**
     * Tuo MusicXML-tiedoston kappaleeksi. Melodiaksi valitaan stemma, jossa on eniten
     * laulusanoja; muut stemmat tuodaan raitoina.
     *
     * @param raidanOletusnimi nimi raidalle, jolla ei ole omaa nimeä.
     * @param rummunNimi rummun näkyvä nimi.
     */
    fun tuo(
        data: ByteArray,
        oletusnimi: String = "Nimetön",
        raidanOletusnimi: (Int) -> String = ::oletusRaidanNimi,
        rummunNimi: (Rumpu) -> String = { it.nimi },
    ): Kappale {
        // Jäsennysvirhe käsitellään kuten kelvoton tiedosto.
        val juuri = try {
            // Any XmlPuu.Virhe becomes null, so a broken file and a file with the wrong root
            // element both raise the same Syötevirhe below.
            XmlPuu.jäsennä(data)
        } catch (virhe: XmlPuu.Virhe) {
            null
        }
        // The prefix test accepts both score-partwise and score-timewise; the timewise form is
        // rejected separately so the user gets a more specific hint.
        if (juuri == null || !juuri.nimi.startsWith("score-")) {
            throw Syötevirhe("Tiedosto ei ole kelvollista MusicXML:ää.",
                "Tarkista että tiedosto ei ole vioittunut.")
        }
        if (juuri.nimi == "score-timewise") {
            throw Syötevirhe("Tiedosto on harvinaista aikajärjestettyä MusicXML:ää.",
                "Tallenna nuotinnusohjelmassa tavallisena MusicXML-tiedostona.")
        }

        // Each element named part returned by kaikki becomes a candidate for the melody or for an
        // extra track.
        val osat = juuri.kaikki("part")
        // Melodiaksi kelpaa ensisijaisesti stemma, jossa on eniten sanoja, muuten ensimmäinen
        // sävelkorkeudellinen stemma.
        val sanallinen = osat.maxByOrNull { it.kaikki("lyric").size }
        // A part without any unpitched element is treated as pitched. If every part is unpitched,
        // the first part is used anyway.
        val sävelosa = osat.firstOrNull { it.ensimmäinen("unpitched") == null } ?: osat.firstOrNull()
        val epävarmuudet = mutableListOf<Epävarmuus>()
        // maxByOrNull returns the first part even when no part has lyrics; takeIf discards it
        // then, so the lyric rule applies only when some lyric exists. With lyric counts 0, 3 and
        // 3, the second part wins because ties keep the earlier part.
        val sanalliset = sanallinen?.takeIf { it.ensimmäinen("lyric") != null }
        // Because of the fallbacks above, this throw is reached only when the file has no part
        // elements at all.
        val osa = sanalliset ?: sävelosa
            ?: throw Syötevirhe("MusicXML-tiedostosta ei löytynyt yhtään stemmaa.",
                                "Varmista että tallennus onnistui nuotinnusohjelmassa.")

        val tahtielementit = osa.kaikki("measure")
        if (tahtielementit.isEmpty()) {
            throw Syötevirhe("MusicXML-tiedostossa ei ole yhtään tahtia.")
        }
        val lukija = Tahtilukija()
        // Measure numbers used in warnings are 1-based positions in the part, not the measure's
        // own number attribute.
        var tahdit = tahtielementit.mapIndexed { i, m -> lukija.lue(m, epävarmuudet = epävarmuudet, numero = i + 1) }
        // A missing or rejected time signature falls back to 4/4; extra parts reuse this value
        // unless they have their own.
        val tahtilaji = lueTahtilaji(osa) ?: Tahtilaji.neljäNeljäsosaa

        // Muut stemmat tuodaan omina raitoinaan.
        val muut = muutRaidat(osat = osat.filterNot { it === osa }, juuri = juuri,
                      tahtilaji = tahtilaji, epävarmuudet = epävarmuudet,
                      raidanOletusnimi = raidanOletusnimi, rummunNimi = rummunNimi)
        // Jos melodiastemmassa ei ole sointuja, ne otetaan ensimmäiseltä soinnulliselta raidalta.
        muut.firstOrNull { raita -> raita.tahdit.any { it.soinnut.isNotEmpty() } }?.let { sointuraita ->
            if (tahdit.none { it.soinnut.isNotEmpty() }) {
                // Chords are copied by measure index, and only when the melody has no chords at
                // all. If the chord track is shorter, the remaining melody measures keep their own
                // empty chord lists.
                tahdit = tahdit.mapIndexed { i, tahti ->
                    val tahti2 = sointuraita.tahdit.getOrNull(i) ?: return@mapIndexed tahti
                    tahti.copy(soinnut = tahti2.soinnut)
                }
            }
        }

        // The work title is preferred over the movement title. Empty strings and notation-program
        // placeholders are skipped, and the caller's oletusnimi is the final fallback.
        val otsikko = listOf(juuri.teksti("work-title"), juuri.teksti("movement-title"))
            .firstOrNull { it.onOikeaTieto() } ?: oletusnimi
        val tekijät = juuri.kaikki("creator")
        val säveltäjä = tekijät.firstOrNull { it.attribuutit["type"] == "composer" }?.teksti
        val yleinen = tekijät.firstOrNull { it.attribuutit["type"] == null }?.teksti
        // Nulls are turned into empty strings so that onOikeaTieto rejects them. A composer
        // creator beats an untyped creator, and tekijä stays null when neither is usable.
        val tekijä = listOf(säveltäjä ?: "", yleinen ?: "").firstOrNull { it.onOikeaTieto() }
        val sanoittaja = tekijät.firstOrNull { it.attribuutit["type"] == "lyricist" }
            ?.teksti?.takeIf { it.onOikeaTieto() }

        // Kohotahti: implicit-merkitty ensimmäinen tahti, joka on tahtilajia lyhyempi.
        val ensimmäinen = tahdit.firstOrNull()
        // A pickup needs the first measure element to carry implicit="yes" and its events to be
        // strictly shorter than the time signature. The 1e-6 margin keeps a full-length first
        // measure from counting because of rounding.
        val ensimmäinenKesto = ensimmäinen?.kesto ?: 0.0
        var poljenta = 0.0
        if (tahtielementit.first().attribuutit["implicit"] == "yes" && ensimmäinenKesto > 0
            && ensimmäinenKesto < tahtilaji.kesto - 1e-6) {
            poljenta = ensimmäinenKesto
        }

        // The melody part's name and program are passed to liitäRaidat separately from the other
        // tracks.
        val melodiat = osanTiedot(osa, juuri)
        // Melodiaraidan nimi ja MIDI-ohjelma.
        return Kappale(Kappalelaji.kuvionuotti, otsikko, tekijä,
                        lueSävellaji(osa), tahtilaji, sanoittaja, lueTempo(osa),
                        poljenta, tahdit, epävarmuudet = epävarmuudet)
            .liitäRaidat(muut, melodiat.first, melodiat.second, raidanOletusnimi)
    }

    /**
     * Muut stemmat raitoina: rumpustemmat rumpuraitoina, muut vain jos niissä on säveliä.
     */
    private fun muutRaidat(
        osat: List<XmlElementti>,
        juuri: XmlElementti,
        tahtilaji: Tahtilaji,
        epävarmuudet: MutableList<Epävarmuus>,
        raidanOletusnimi: (Int) -> String,
        rummunNimi: (Rumpu) -> String,
    ): List<Tuoturaita> {
        // Counts tracks produced so far, drum tracks included, so default names follow each
        // track's position among the imported tracks.
        var raita = 0
        // flatMap lets one part yield several drum tracks, one pitched track, or nothing.
        return osat.flatMap { osa ->
            // Stemman oma tahtilaji, muuten melodian.
            val tl = lueTahtilaji(osa) ?: tahtilaji
            // A non-null result means the part was handled as percussion; a null sends it down the
            // pitched path.
            val rummut = rumpuraidat(osa, juuri, tl, epävarmuudet, rummunNimi)
            if (rummut != null) {
                raita += rummut.size
                rummut
            } else {
                // Per-note warnings of extra tracks are collected here and never added to the
                // shared list. They are collapsed into a single notice per track below.
                val omat = mutableListOf<Epävarmuus>()
                val lukija = Tahtilukija()
                val tahdit = osa.kaikki("measure")
                    .mapIndexed { i, m -> lukija.lue(m, epävarmuudet = omat, numero = i + 1) }
                // A part with only rests, or with notes that were all dropped, yields no track and
                // does not advance the counter.
                if (tahdit.none { it.tapahtumat.any { t -> t is Sävel } }) {
                    emptyList()
                } else {
                    // After the increment, raita is this track's 1-based position, which is the
                    // number passed to raidanOletusnimi when the part has no name.
                    raita++
                    val (nimi, ohjelma) = osanTiedot(osa, juuri)
                    if (omat.isNotEmpty()) {
                        val näkyvä = nimi ?: raidanOletusnimi(raita)
                        epävarmuudet.merkitseKerran(null, "Raidalta \"$näkyvä\" jätettiin pois säveliä tai " +
                            "merkintöjä, joita kuvionuotit eivät esitä. Tarkista raita.")
                    }
                    listOf(Tuoturaita(nimi, ohjelma, tahdit))
                }
            }
        }
    }

    /** Stemman nimi ja midi-ohjelma samasta score-part-tietueesta. */
    private fun osanTiedot(osa: XmlElementti, juuri: XmlElementti): Pair<String?, Int?> {
        // The part's id attribute links it to the score-part entry that holds its name and MIDI
        // data; a part without a matching entry gets null for both.
        val id = osa.attribuutit["id"]
        val tiedot = juuri.kaikki("score-part").firstOrNull { it.attribuutit["id"] == id }
        // A blank or whitespace-only part-name becomes null, so callers fall back to a default
        // name.
        val nimi = tiedot?.teksti("part-name")?.trim().orEmpty().ifEmpty { null }
        // midi-program on 1-pohjainen.
        val ohjelma = tiedot?.teksti("midi-program")?.toIntOrNull()?.minus(1)
        return nimi to ohjelma
    }

    /** Tempo sound-elementin tempo-attribuutista tai ensimmäisestä metronomimerkinnästä. */
    private fun lueTempo(osa: XmlElementti): Double? {
        // Takes the first sound element in the part that has a tempo attribute, wherever it
        // appears.
        val ääniTempo = osa.kaikki("sound")
            .firstOrNull { it.attribuutit["tempo"] != null }
            ?.attribuutit?.get("tempo")?.toDoubleOrNull()
        // A zero, negative or unparsable tempo attribute falls through to the metronome marking
        // instead.
        if (ääniTempo != null && ääniTempo > 0) {
            // The value is rounded before Tempo.rajattu clamps it.
            return Tempo.rajattu(ääniTempo.roundToInt().toDouble())
        }
        val metronomi = osa.ensimmäinen("metronome") ?: return null
        // Vain tunnetut lyöntiyksiköt kelpaavat.
        val lehdenKesto = kestot[metronomi.teksti("beat-unit")] ?: return null
        val minuutissa = metronomi.teksti("per-minute").toDoubleOrNull() ?: return null
        if (minuutissa <= 0) {
            return null
        }
        // Meidän tempo on neljäsosaa kohti, joten merkintä muunnetaan lyöntilajiin sopivaksi.
        val neljäsosissa = minuutissa *
            lehdenKesto.leveysYksikköinä(metronomi.lapsi("beat-unit-dot") != null)
        // The per-minute count is scaled by the beat unit's width from leveysYksikköinä, with the
        // dot flag included, then rounded and clamped like the sound tempo.
        return Tempo.rajattu(neljäsosissa.roundToInt().toDouble())
    }

    // Nuotinnusohjelmien oletustekstit, joita ei tulkita oikeaksi nimeksi tai tekijäksi.
    private val täytetekstit = setOf(
        "nimetön partituuri", "säveltäjä / sovittaja", "alaotsikko",
        "untitled score", "composer / arranger", "subtitle")

    /**
     * Lowercasing with Locale.ROOT makes "Untitled Score" match its entry regardless of the device
     * locale. Surrounding whitespace is not trimmed, so a padded placeholder still counts as real
     * data.
     */
    private fun String.onOikeaTieto() =
        isNotEmpty() && lowercase(Locale.ROOT) !in täytetekstit

    /**
     * MusicXML's step B maps to Sävelnimi.h. Any other step letter is absent and treated as
     * unknown by callers.
     */
    private val sävelnimet = mapOf(
        "C" to Sävelnimi.c, "D" to Sävelnimi.d, "E" to Sävelnimi.e, "F" to Sävelnimi.f,
        "G" to Sävelnimi.g, "A" to Sävelnimi.a, "B" to Sävelnimi.h,
    )
    /**
     * Only these four note types are recognised directly; every other type goes through lueKesto's
     * fallback or becomes an eighth.
     */
    private val kestot = mapOf(
        "whole" to Kesto.koko, "half" to Kesto.puoli,
        "quarter" to Kesto.neljäsosa, "eighth" to Kesto.kahdeksasosa,
    )

    /**
     * Maps MusicXML kind values to chord suffixes; an unlisted kind ends up as an empty suffix in
     * lueSointu.
     */
    private val sointuliitteet = mapOf(
        "major" to "", "minor" to "m", "dominant" to "7", "dominant-seventh" to "7",
        "minor-seventh" to "m7", "major-seventh" to "maj7", "major-sixth" to "6",
        "minor-sixth" to "m6", "diminished" to "dim", "diminished-seventh" to "dim7",
        "augmented" to "aug", "suspended-fourth" to "sus4", "suspended-second" to "sus2",
        "dominant-ninth" to "9", "half-diminished" to "m7b5", "power" to "5",
    )

    /**
     * Only the first time element of the part is read, so later time changes are ignored.
     */
    internal fun lueTahtilaji(osa: XmlElementti): Tahtilaji? {
        val aika = osa.ensimmäinen("time") ?: return null
        // A composite numerator such as "3+2" fails toIntOrNull and rejects the whole signature.
        val osoittaja = aika.teksti("beats").toIntOrNull() ?: return null
        if (osoittaja <= 0) {
            return null
        }
        val nimittäjä = aika.teksti("beat-type").toIntOrNull() ?: return null
        if (nimittäjä !in Tahtilaji.sallitutNimittäjät) {
            return null
        }
        return Tahtilaji(osoittaja, nimittäjä)
    }

    private fun lueSävellaji(osa: XmlElementti): Sävellaji {
        val avain = osa.ensimmäinen("key")
        // A missing or unparsable fifths value gives 0. Any mode other than minor counts as major.
        val kvintit = (avain?.teksti("fifths") ?: "").toIntOrNull() ?: 0
        return Sävellaji(kvintit, avain?.teksti("mode") == "minor")
    }

    /**
     * Holds state across the measures of one part, which is why each part gets its own instance.
     */
    private class Tahtilukija {
        /**
         * The voice and staff are fixed by the first accepted note or rest of the part; later
         * notes elsewhere are dropped.
         */
        var ääni: String? = null
        var viivasto: String? = null
        /**
         * Persists across measures because MusicXML usually states divisions only once, at the
         * start.
         */
        var jako = 1.0               // divisions-yksiköitä neljäsosaa kohti
        /**
         * An ending opened with type start stays open here, so the following measures inherit its
         * number until a stop or discontinue.
         */
        var avoinMaali: Int? = null

        fun lue(
            elementti: XmlElementti,
            numero: Int,
            epävarmuudet: MutableList<Epävarmuus>,
        ): Tahti {
            val tapahtumat = mutableListOf<Tapahtuma>()
            val soinnut = mutableListOf<Tahdinsointu>()
            // Sums the widths of accepted events, so a harmony is placed at the offset of the next
            // note. Skipped notes, backup and forward do not move it.
            var isku = 0.0
            // Each measure starts inside any ending still open from the previous measure.
            var t = Tahti(maali = avoinMaali)
            for (lapsi in elementti.lapset) {
                when (lapsi.nimi) {
                    "attributes" -> lapsi.teksti("divisions").toDoubleOrNull()?.takeIf { it > 0 }?.let { jako = it }
                    // Hyppymerkintöjä (D.C., D.S., Coda, Fine) ei tuoda, niistä vain huomautetaan.
                    "direction", "sound" -> {
                        // A jump counts as present when it appears as a child element, as an
                        // attribute of a nested sound, or as an attribute of the element itself.
                        val hypyt = listOf("segno", "coda", "dacapo", "dalsegno", "fine", "tocoda")
                        val sanat = lapsi.kaikki("words").map { it.teksti.lowercase(Locale.ROOT) }
                        val merkitty = hypyt.any { nimi ->
                            lapsi.ensimmäinen(nimi) != null
                                || lapsi.ensimmäinen("sound")?.attribuutit?.get(nimi) != null
                                || lapsi.attribuutit[nimi] != null
                        }
                        // Free text is matched loosely: any word starting with "d.c" or "d.s" or
                        // containing "coda" matches, but "fine" must be the whole word.
                        if (merkitty || sanat.any { it.startsWith("d.c") || it.startsWith("d.s")
                                || it.contains("coda") || it == "fine" }) {
                            epävarmuudet.merkitseKerran(null,
                                "Tiedostossa oli D.C.-, D.S.-, Coda- tai Fine-merkintöjä, joita ei tuotu. " +
                                "Kappale soi ilman niitä.")
                        }
                    }
                    "barline" -> t = lueTahtiviiva(lapsi, t, numero, epävarmuudet)
                    "harmony" -> lueSointu(lapsi)?.let { soinnut.add(Tahdinsointu(isku, it)) }
                    "note" -> {
                        // Korunuotit ja vihjenuotit ohitetaan.
                        if (lapsi.lapsi("grace") != null || lapsi.lapsi("cue") != null) continue
                        // A missing voice or staff counts as "1", so files without these elements
                        // keep every note.
                        val ääni1 = lapsi.lapsi("voice")?.teksti ?: "1"
                        val viivasto1 = lapsi.lapsi("staff")?.teksti ?: "1"
                        if (ääni == null) { ääni = ääni1; viivasto = viivasto1 }
                        // Rests are checked too, so a rest in another voice is also dropped.
                        if (ääni1 != ääni || viivasto1 != viivasto) {
                            epävarmuudet.merkitseKerran(null, "Tiedostossa oli useita ääniä. " +
                                            "Vain ylin melodia tuotiin.")
                            continue
                        }
                        // chord-nuotti soi yhtä aikaa edellisen nuotin kanssa.
                        if (lapsi.lapsi("chord") != null) {
                            // Only the first note of each chord is kept, because every later chord
                            // member carries a chord child.
                            epävarmuudet.merkitseKerran(numero, "Tahdista $numero jätettiin " +
                                            "sointusäveliä pois, koska kuvionuotit ovat yksiäänisiä.")
                            continue
                        }
                        // A null result, such as an unknown step or an unpitched note, drops the
                        // event without advancing isku.
                        val tapahtuma = lueTapahtuma(lapsi, numero, jako, epävarmuudet) ?: continue
                        tapahtumat.add(tapahtuma)
                        isku += tapahtuma.leveys
                    }
                }
            }
            // Barline changes made to t are kept, and the collected events and chords replace
            // whatever t held.
            return t.copy(tapahtumat = tapahtumat, soinnut = soinnut)
        }

        fun lueTahtiviiva(
            viiva: XmlElementti,
            tahti: Tahti,
            numero: Int,
            epävarmuudet: MutableList<Epävarmuus>,
        ): Tahti {
            var t = tahti
            viiva.lapsi("repeat")?.let { toisto ->
                if (toisto.attribuutit["direction"] == "forward") {
                    t = t.copy(kertausAlkaa = true)
                } else if (toisto.attribuutit["direction"] == "backward") {
                    // A missing times value means two plays. The clamp turns times="1" into 2 and
                    // times="12" into 9.
                    val kerrat = toisto.attribuutit["times"]?.toIntOrNull() ?: 2
                    t = t.copy(kertausLoppuu = kerrat.coerceIn(2, 9))
                }
            }
            val maali = viiva.lapsi("ending") ?: return t
            // Splitting on non-digits turns "1, 2" into [1, 2]; leading separators give empty
            // pieces that toIntOrNull drops.
            val numerot = maali.attribuutit["number"].orEmpty()
                .split(Regex("[^0-9]+")).mapNotNull { it.toIntOrNull() }
            // An ending number with no digits is ignored and leaves the measure unchanged.
            val ensimmäinen = numerot.firstOrNull() ?: return t
            if (numerot.size > 1) {
                epävarmuudet.merkitseKerran(numero, "Tahdin $numero maali kuului useammalle kerralle. " +
                                "Se tuotiin $ensimmäinen. maalina.")
            }
            // start opens the ending for later measures; stop and discontinue mark this measure
            // and close it. Any other type is ignored.
            when (maali.attribuutit["type"]) {
                "start" -> { t = t.copy(maali = ensimmäinen); avoinMaali = ensimmäinen }
                "stop", "discontinue" -> { t = t.copy(maali = ensimmäinen); avoinMaali = null }
            }
            return t
        }
    }

    private fun lueTapahtuma(
        nuotti: XmlElementti,
        numero: Int,
        jako: Double,
        epävarmuudet: MutableList<Epävarmuus>,
    ): Tapahtuma? {
        // The duration is resolved before the rest check, so its warnings appear even for notes
        // that are later dropped for a missing or unknown pitch.
        val (kesto, pisteellinen) = lueKesto(nuotti, numero, jako, epävarmuudet)
        if (nuotti.lapsi("rest") != null) {
            return Tauko(kesto, pisteellinen)
        }
        // A note without a pitch element, for example an unpitched one, yields no event.
        val korkeus = nuotti.lapsi("pitch") ?: return null
        val sävelstep = korkeus.teksti("step").uppercase(Locale.ROOT)
        val nimi = sävelnimet[sävelstep]
        if (nimi == null) {
            epävarmuudet.merkitseKerran(numero, "Tahdista $numero ohitettiin tuntematon " +
                            "sävel \"$sävelstep\".")
            return null
        }
        // A missing octave counts as scientific octave 4.
        val oktaavi = rajaaOktaavi(korkeus.teksti("octave").toIntOrNull() ?: 4, numero, epävarmuudet)
        // Only the sign of alter is kept. A double sharp becomes a single sharp, and a
        // quarter-tone 0.5 also becomes a sharp.
        val etumerkki = korkeus.teksti("alter").toDoubleOrNull() ?: 0.0
        if (abs(etumerkki) > 1.0) {
            epävarmuudet.merkitseKerran(numero,
                            "Tahdissa $numero on kaksoisetumerkki, joka merkittiin yksinkertaisena.")
        }
        val (tavu, jatkuu) = lueTavu(nuotti)
        return Sävel(nimi, oktaavi,
            when { etumerkki > 0 -> Etumerkki.ylennys; etumerkki < 0 -> Etumerkki.alennus; else -> null },
            kesto, pisteellinen, tavu, jatkuu)
    }

    private fun lueKesto(
        nuotti: XmlElementti,
        numero: Int,
        jako: Double,
        epävarmuudet: MutableList<Epävarmuus>,
    ): Pair<Kesto, Boolean> {
        val tyyppi = nuotti.lapsi("type")?.teksti ?: ""
        // The dot only sets a flag, so double-dotted notes import as single-dotted.
        kestot[tyyppi]?.let { return it to (nuotti.lapsi("dot") != null) }
        // Ilman type-tietoa kesto päätellään duration-arvosta divisions-jaon avulla.
        if (tyyppi.isEmpty()) {
            // The duration fallback runs only when the type element is absent. Dividing by
            // divisions per quarter gives quarters; for example, divisions 2 with duration 3 gives
            // 1.5, which must match some Pituus width within 1e-6.
            nuotti.lapsi("duration")?.teksti?.toDoubleOrNull()?.let { duration ->
                val leveys = duration / jako
                Pituus.kaikki.firstOrNull { abs(it.leveys - leveys) < 1e-6 }
                    ?.let { return it.kesto to it.pisteellinen }
            }
            // Koko tahdin tauko merkitään kokonuottina.
            if (nuotti.lapsi("rest")?.attribuutit?.get("measure") == "yes") {
                return Kesto.koko to false
            }
        }
        epävarmuudet.merkitseKerran(numero, "Tahdissa $numero on kesto \"${tyyppi.ifEmpty { "tuntematon" }}\", " +
                        "jota kuvionuotit eivät esitä. Se merkittiin kahdeksasosana.")
        // Any unresolved duration, including a recognisable type like "16th", falls back to an
        // eighth without a dot.
        return Kesto.kahdeksasosa to false
    }

    /** Muuntaa tieteellisen oktaavinumeron kuvionuottien oktaaviksi ja rajaa sen tuetulle alueelle. */
    private fun rajaaOktaavi(
        tieteellinen: Int,
        numero: Int,
        epävarmuudet: MutableList<Epävarmuus>,
    ): Oktaavi {
        // Shifts by two, so scientific octave 4 becomes 2. Oktaavi.raaka returns null when the
        // result has no Oktaavi.
        val oma = tieteellinen - 2
        Oktaavi.raaka(oma)?.let { return it }
        epävarmuudet.merkitseKerran(numero, "Tahdissa $numero on sävel kuvionuottien ulkopuolelta " +
            "(oktaavi $tieteellinen). Se siirrettiin lähimpään tuettuun oktaaviin.")
        // Negative results clamp to the lowest octave, iso; every other out-of-range value clamps
        // to kolmiviivainen.
        return if (oma < 0) Oktaavi.iso else Oktaavi.kolmiviivainen
    }

    /**
     * Ensimmäisen sanarivin tavu ja tieto siitä, jatkuuko sana seuraavaan nuottiin.
     */
    private fun lueTavu(nuotti: XmlElementti): Pair<String?, Boolean> {
        // Only lyric elements that are direct children of the note are considered.
        val sanat = nuotti.lapset.filter { it.nimi == "lyric" }
        // A lyric numbered "1" or without a number is preferred. Otherwise the first lyric of any
        // number is used.
        val sana = sanat.firstOrNull { (it.attribuutit["number"] ?: "1") == "1" }
            ?: sanat.firstOrNull() ?: return null to false
        val teksti = sana.teksti("text")
        val syllabic = sana.teksti("syllabic")
        // An empty text gives no syllable. begin and middle mean the word continues onto the next
        // note; single, end or a missing syllabic mean it does not.
        return teksti.ifEmpty { null } to (syllabic == "begin" || syllabic == "middle")
    }

    /** Harmony-elementin sointu. */
    private fun lueSointu(harmony: XmlElementti): Sointu? {
        val askel = harmony.teksti("root-step").uppercase(Locale.ROOT)
        // An unknown or missing root step discards the whole harmony, so no chord is added at that
        // beat.
        val pohjasävel = sävelnimet[askel] ?: return null
        val juuriAlter = harmony.teksti("root-alter").toDoubleOrNull() ?: 0.0
        val etumerkki = when { juuriAlter > 0 -> Etumerkki.ylennys; juuriAlter < 0 -> Etumerkki.alennus; else -> null }
        val laji = harmony.ensimmäinen("kind")
        // The kind element's text attribute wins over the mapping. A missing kind counts as major,
        // and an unlisted kind gives an empty suffix.
        val liite = laji?.attribuutit?.get("text") ?: sointuliitteet[laji?.teksti ?: "major"] ?: ""
        val bassoStep = harmony.teksti("bass-step").uppercase(Locale.ROOT)
        // A bass note is added only when bass-step maps to a known note name; bass-alter keeps
        // only its sign.
        val basso = sävelnimet[bassoStep]?.let { bassosävel ->
            val bassoAlter = harmony.teksti("bass-alter").toDoubleOrNull() ?: 0.0
            Poikkeussävel(bassosävel,
                when { bassoAlter > 0 -> Etumerkki.ylennys; bassoAlter < 0 -> Etumerkki.alennus; else -> null })
        }
        return Sointu(pohjasävel, etumerkki, liite, basso)
    }
}
