/*
 * Turns the unpitched notes of a MusicXML percussion part into one track per drum. `rumpuraidat`
 * first maps instrument ids to zero-based GM notes from the matching score-part. It then walks
 * each measure's children, tracking the time position in quarter notes, and gathers a set of
 * rounded hit times per drum plus the measure length. `lyönneiksi` turns each drum's hits into
 * notes and rests, using `pisinPituus` and `tauot` to fill gaps greedily. Unknown drums and
 * rounding are each reported to `epävarmuudet` after all measures are read.
 */
package com.jalvatro.figurenoter.tuonti

import com.jalvatro.figurenoter.ydin.Epävarmuus
import com.jalvatro.figurenoter.ydin.Pituus
import com.jalvatro.figurenoter.ydin.Rumpu
import com.jalvatro.figurenoter.ydin.Soitin
import com.jalvatro.figurenoter.ydin.Tahti
import com.jalvatro.figurenoter.ydin.Tahtilaji
import com.jalvatro.figurenoter.ydin.isku
import com.jalvatro.figurenoter.ydin.Tapahtuma
import com.jalvatro.figurenoter.ydin.Tauko
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Muuntaa lyömäsoitinosan rumpukohtaisiksi raidoiksi, yksi raita kutakin osassa soivaa
 * rumpua kohden.
 *
 * Palauttaa null, jos osassa ei ole lainkaan lyömäsoitinnuotteja (unpitched).
 *
 * [rummunNimi] antaa raidan nimen; oletuksena [Rumpu.nimi].
 */
internal fun MusicXML.rumpuraidat(
    osa: XmlElementti,
    juuri: XmlElementti,
    tahtilaji: Tahtilaji,
    epävarmuudet: MutableList<Epävarmuus>,
    rummunNimi: (Rumpu) -> String = { it.nimi },
): List<Tuoturaita>? {
    // A part with no unpitched element anywhere gives no drum tracks.
    if (osa.ensimmäinen("unpitched") == null) return null

    // Soitintunnus -> GM-sävel (nollapohjainen) osan score-part-tiedoista.
    val id = osa.attribuutit["id"]
    // If no score-part matches the part's id, `soittimet` stays empty, so every hit is skipped and
    // reported.
    val tiedot = juuri.kaikki("score-part").firstOrNull { it.attribuutit["id"] == id }
    val soittimet = LinkedHashMap<String, Int>()
    for (soitin in tiedot?.kaikki("midi-instrument").orEmpty()) {
        val tunnus = soitin.attribuutit["id"] ?: continue
        // MusicXML numbers midi-unpitched from 1, so 1 is subtracted. Instruments without an id or
        // a numeric value are left out.
        soittimet[tunnus] = (soitin.teksti("midi-unpitched").toIntOrNull() ?: continue) - 1
    }

    // Divisions carry over from measure to measure, because attributes appear only where they
    // change. Until the first attributes, durations are read as raw quarters.
    var jako = 1.0
    val tahdit = mutableListOf<Pair<Map<Rumpu, Set<Double>>, Double>>()
    var siirretty = false
    var ohitettu = false // löytyi lyöntejä, joita rumpusetti ei sisällä
    for (tahti in osa.kaikki("measure")) {
        var kohta = 0.0
        var pisin = 0.0
        var edellinen = 0.0
        val lyönnit = LinkedHashMap<Rumpu, MutableSet<Double>>()
        for (lapsi in tahti.lapset) {
            // Durations become quarter notes. For example, duration 6 with divisions 4 gives 1.5.
            // A missing or unparsable duration counts as 0.
            val kesto = (lapsi.teksti("duration").toDoubleOrNull() ?: 0.0) / jako
            when (lapsi.nimi) {
                "attributes" -> lapsi.teksti("divisions").toDoubleOrNull()
                    ?.takeIf { it > 0 }?.let { jako = it }
                "backup" -> kohta -= kesto
                "forward" -> kohta += kesto
                "note" -> {
                    // A chord note reuses the previous note's start and does not advance the
                    // position.
                    val alku = if (lapsi.lapsi("chord") != null) edellinen else kohta
                    if (lapsi.lapsi("chord") == null) kohta += kesto
                    edellinen = alku
                    if (lapsi.lapsi("unpitched") != null && lapsi.lapsi("grace") == null) {
                        val sävel = lapsi.lapsi("instrument")?.attribuutit?.get("id")
                            ?.let { soittimet[it] }
                        val rumpu = sävel?.let { Rumpu.gmSävelestä(it) }
                        if (rumpu == null) ohitettu = true
                        else {
                            // Snaps to the nearest half quarter (an eighth). For example, 1.3 →
                            // 2.6 → 3 → 1.5.
                            val pyöristetty = puoliPois(alku * 2) / 2
                            if (abs(pyöristetty - alku) > 1e-6) siirretty = true
                            // The set merges hits that round to the same time.
                            lyönnit.getOrPut(rumpu) { linkedSetOf() }.add(pyöristetty)
                        }
                    }
                }
            }
            // Tracking the furthest position keeps backup from shortening the measure length.
            pisin = max(pisin, kohta)
        }
        // Measures without hits are still added, so every track gets one bar per measure.
        tahdit += lyönnit to pisin
    }
    if (ohitettu) epävarmuudet.merkitseKerran(null, "Osa lyömäsoittimista jätettiin pois, koska rumpusetissä ei ole niitä.")
    if (siirretty) epävarmuudet.merkitseKerran(null, "Rumpujen lyöntejä pyöristettiin kahdeksasosiin, koska kuvionuoteissa ei ole lyhyempiä kestoja.")

    // Tracks follow the order of `Rumpu.entries`. A drum that never sounds in any measure gets no
    // track.
    return Rumpu.entries.mapNotNull { rumpu ->
        if (tahdit.none { it.first[rumpu] != null }) null
        else Tuoturaita(
            rummunNimi(rumpu), null,
            tahdit.map { (lyönnit, pituus) ->
                Tahti(lyönneiksi(lyönnit[rumpu] ?: emptySet(), pituus, tahtilaji.isku, rumpu))
            },
            Soitin.rummut,
        )
    }
}

/**
 * Lyöntihetket tahdin tapahtumiksi: kukin lyönti saa pisimmän, enintään [enintään]
 * mittaisen keston, ja loput välit täytetään tauoilla.
 */
internal fun MusicXML.lyönneiksi(
    lyönnit: Set<Double>, pituus: Double, enintään: Double, rumpu: Rumpu,
): List<Tapahtuma> {
    // Hits before 0 or at or after the measure end are dropped.
    val kohdat = lyönnit.filter { it >= 0 && it < pituus - 1e-9 }.sorted()
    // Rests lead up to the first hit, or fill the whole measure when there are no hits.
    val tulos = tauot(kohdat.firstOrNull() ?: pituus).toMutableList()
    for ((n, kohta) in kohdat.withIndex()) {
        // Each hit's gap runs to the next hit or the measure end. Hits at 0 and 1.5 in a 4-quarter
        // measure give gaps of 1.5 and 2.5.
        val väli = (kohdat.getOrNull(n + 1) ?: pituus) - kohta
        // The note length is capped at `enintään`. If no length fits the gap, the hit is dropped,
        // and the rests after it still cover its gap.
        val p = pisinPituus(min(väli, enintään)) ?: continue
        tulos += rumpu.sävel(p)
        tulos += tauot(väli - p.leveys)
    }
    return tulos
}

/**
 * Rounds halves away from zero, for example 2.5 → 3 and -2.5 → -3.
 */
private fun puoliPois(x: Double): Double =
    if (x >= 0) floor(x + 0.5) else -floor(-x + 0.5)

/**
 * Returns the last entry in `Pituus.kaikki` whose width fits within `väli`, with a small
 * tolerance. Returns null when none fits.
 */
private fun pisinPituus(väli: Double): Pituus? =
    Pituus.kaikki.lastOrNull { it.leveys <= väli + 1e-9 }

/**
 * Greedily subtracts fitting lengths. Any remainder smaller than every length is left unfilled.
 */
private fun tauot(väli: Double): List<Tapahtuma> {
    var jäljellä = väli
    val tulos = mutableListOf<Tapahtuma>()
    while (true) {
        val p = pisinPituus(jäljellä) ?: break
        tulos += Tauko(p.kesto, p.pisteellinen)
        jäljellä -= p.leveys
    }
    return tulos
}
