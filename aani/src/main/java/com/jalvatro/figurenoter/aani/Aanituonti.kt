/*
 * Turns chord recognition results from audio into a chord sheet. sointukulku(a, tahtilaji, siirto)
 * splits the analysis's per-beat chords into bars with Tahtijako.jaa, renders them as text with
 * four bars per line, and records the 1-based numbers of bars flagged uncertain. kappale takes
 * that text back in, parses it line by line with Sointukulku.jäsennä into a Kappale and attaches
 * uncertainty notes. The key's root and mode decide, through alennuksin, whether chord and key
 * names come from the flat or the sharp name table. virhe maps each Aanivirhe to a Syötevirhe with
 * a message and usually a hint.
 */
package com.jalvatro.figurenoter.aani

import com.jalvatro.figurenoter.ydin.Epävarmuus
import com.jalvatro.figurenoter.ydin.Etumerkki
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Sointu
import com.jalvatro.figurenoter.ydin.Sointukulku
import com.jalvatro.figurenoter.ydin.Sävellaji
import com.jalvatro.figurenoter.ydin.Sävelnimi
import com.jalvatro.figurenoter.ydin.Syötevirhe
import com.jalvatro.figurenoter.ydin.Tahtilaji
import com.jalvatro.figurenoter.ydin.iskuja
import com.jalvatro.figurenoter.ydin.sijoitaSointu
import com.jalvatro.figurenoter.ydin.sointuPuolivälissä
import com.jalvatro.figurenoter.ydin.tyhjäTahti
import com.jalvatro.figurenoter.ydin.uusiSointulehti

object Aanituonti {

    /**
     * teksti is the rendered sheet; epävarmat holds 1-based bar numbers in ascending order.
     */
    data class Kulku(val teksti: String, val epävarmat: List<Int>)

    fun iskujaTahdissa(t: Tahtilaji): Int = t.iskuja

    fun puolivälissä(t: Tahtilaji): Boolean = t.sointuPuolivälissä

    // Keys (root pitch classes) whose chord names are spelled with flats
    fun alennuksin(s: Sävellajiarvio.Tulos): Boolean {
        // Example: root 2 in minor is spelled with flats, root 2 in major uses the sharp table,
        // and root 5 uses flats in both modes.
        val juuri = s.juuri
        return if (s.molli) juuri in setOf(2, 7, 0, 5, 10, 3)
        else juuri in setOf(5, 10, 3, 8, 1, 6)
    }

    fun sointu(p: Sointupohja, alennuksin: Boolean): Sointu {
        // Both tables are indexed by pitch class, with 0 = c, so juuri must be 0–11. Example:
        // juuri 1, molli, flats gives d with alennus and suffix "m".
        val (nimi, etumerkki) = (if (alennuksin) alennusnimet else ylennysnimet)[p.juuri]
        val liite = when (p.laatu) {
            Sointupohja.Laatu.duuri -> ""
            Sointupohja.Laatu.molli -> "m"
            Sointupohja.Laatu.seiska -> "7"
            Sointupohja.Laatu.molliSeiska -> "m7"
        }
        return Sointu(nimi, etumerkki, liite)
    }

    fun sävellaji(s: Sävellajiarvio.Tulos): Sävellaji {
        // The key name follows the same flat or sharp choice as the chords in that key.
        val (nimi, etumerkki) = (if (alennuksin(s)) alennusnimet else ylennysnimet)[s.juuri]
        return Sävellaji(nimi, etumerkki, if (s.molli) Sävellaji.Laatu.molli else Sävellaji.Laatu.duuri)
    }

    // One text line per four bars, bars separated by " | ", empty bars shown as "-"
    fun sointukulku(tahdit: List<Tahtisoinnut>, alennuksin: Boolean): String {
        val merkit = tahdit.map { t ->
            val soinnut = listOfNotNull(t.alku, t.puoliväli).map { sointu(it, alennuksin).nimi }
            // Example: alku C and puoliväli G give "C G"; a bar with only a puoliväli chord shows
            // just that one.
            if (soinnut.isEmpty()) "-" else soinnut.joinToString(" ")
        }
        // Example: six bars give two lines, the second holding two bars.
        return merkit.chunked(4).joinToString("\n") { it.joinToString(" | ") }
    }

    fun sointukulku(a: Sointuanalyysi, tahtilaji: Tahtilaji, siirto: Int): Kulku {
        // Beats per bar and whether a mid-bar chord is allowed both come from the time signature;
        // siirto is passed through unchanged.
        val tahdit = Tahtijako.jaa(a.iskusoinnut(), iskujaTahdissa(tahtilaji), siirto, puolivälissä(tahtilaji))
        // Indices are 0-based, so uncertain bars at 0 and 3 become [1, 4].
        val epävarmat = tahdit.indices.filter { tahdit[it].epävarma }.map { it + 1 }
        return Kulku(sointukulku(tahdit, alennuksin(a.sävellaji)), epävarmat)
    }

    fun kappale(sointukulku: String, tahtilaji: Tahtilaji, nimi: String, sävellaji: Sävellaji, epävarmat: List<Int>): Kappale {
        // The sheet starts with no bars, so every bar comes from the parsed text.
        var kappale = uusiSointulehti(nimi, tahtilaji).copy(sävellaji = sävellaji, tahdit = emptyList())
        // Vertical tab, form feed, NEL and the Unicode line and paragraph separators each end a
        // line too.
        for (rivi in sointukulku.split('\n', '\r', '\u000b', '\u000c', '\u0085', '\u2028', '\u2029')) {
            // An empty string also passes all, so empty lines are skipped and add no line break.
            if (rivi.all { it == ' ' || it == '\t' || it.category == CharCategory.SPACE_SEPARATOR }) continue
            for (soinnut in Sointukulku.jäsennä(rivi, tahtilaji)) {
                // An empty bar is appended first so sijoitaSointu can target the last index with
                // each chord's beat.
                kappale = kappale.copy(tahdit = kappale.tahdit + kappale.tyhjäTahti())
                for (s in soinnut) kappale = kappale.sijoitaSointu(s.sointu, kappale.tahdit.size - 1, s.isku)
            }
            // Each non-blank line ends with a line break on the last bar so far. A line that
            // yields no bars marks the previous line's last bar again.
            if (kappale.tahdit.isNotEmpty()) {
                val tahdit = kappale.tahdit.toMutableList()
                tahdit[tahdit.size - 1] = tahdit.last().copy(rivinvaihto = true)
                kappale = kappale.copy(tahdit = tahdit)
            }
        }
        // Reached when every line is blank or parses to no bars.
        if (kappale.tahdit.isEmpty()) {
            throw Syötevirhe("Sointuja ei löytynyt.", "Kirjoita soinnut muodossa C | F G | C.")
        }
        // The general note has no bar and is always first.
        val epävarmuudet = mutableListOf(
            Epävarmuus(
                null,
                "Soinnut tunnistettiin äänestä. Tunnistus ei ole koskaan täydellinen: kuuntele ja korjaa.",
                Epävarmuus.Lähde.ai,
            ),
        )
        // The second note points to the first listed bar and names them all, e.g. [2, 5] gives
        // "tahdeissa 2, 5" attached to bar 2.
        if (epävarmat.isNotEmpty()) {
            val luettelo = epävarmat.joinToString(", ")
            epävarmuudet.add(
                Epävarmuus(
                    epävarmat.first(),
                    "Epävarmat soinnut tahdeissa $luettelo.",
                    Epävarmuus.Lähde.ai,
                ),
            )
        }
        return kappale.copy(epävarmuudet = epävarmuudet)
    }

    /**
     * The when has no else, so each Aanivirhe case needs its own branch here.
     */
    fun virhe(v: Aanivirhe): Syötevirhe = when (v) {
        Aanivirhe.eiLuettavissa -> Syötevirhe(
            "Tiedostoa ei voitu lukea äänenä.",
            "Tuetut muodot: MP3, M4A, WAV, AIFF. Apple Musicin kappaleet ovat kopiosuojattuja, eikä niitä voi tunnistaa.",
        )
        is Aanivirhe.liianPitkä -> Syötevirhe(
            "Ääni on ${(v.sekuntia / 60).toInt()} min pitkä, ja yläraja on 10 min.",
            "Lyhennä tiedostoa tai tallenna osa kerrallaan.",
        )
        Aanivirhe.liianLyhyt -> Syötevirhe(
            "Ääni on liian lyhyt.",
            "Tunnistus tarvitsee vähintään muutaman tahdin, yli 4 sekuntia.",
        )
        Aanivirhe.hiljainen -> Syötevirhe(
            "Äänessä ei kuulunut mitään.",
            "Tarkista äänitaso ja yritä uudelleen.",
        )
        Aanivirhe.mikrofoniEstetty -> Syötevirhe(
            "Mikrofonin käyttö on estetty.",
            "Salli mikrofoni Asetuksissa: Tietosuoja → Mikrofoni → Kuvionuotittaja.",
        )
        Aanivirhe.eiSyötettä -> Syötevirhe(
            "Mikrofonista ei tullut ääntä.",
            "Tarkista, että mikrofoni on sallittu: Järjestelmäasetukset → Tietosuoja ja suojaus → Mikrofoni → Kuvionuotittaja.",
        )
        Aanivirhe.mikrofoniaEiOle -> Syötevirhe(
            "Mikrofonia ei löytynyt.",
            "Kytke mikrofoni tai valitse äänitiedosto.",
        )
        // This case gives only a message, with no hint.
        Aanivirhe.peruttu -> Syötevirhe(
            "Tunnistus peruttiin.",
        )
    }

    /**
     * Sharp spellings by pitch class; index 10 is h with alennus in both tables.
     */
    private val ylennysnimet = listOf(
        Sävelnimi.c to null, Sävelnimi.c to Etumerkki.ylennys,
        Sävelnimi.d to null, Sävelnimi.d to Etumerkki.ylennys,
        Sävelnimi.e to null, Sävelnimi.f to null, Sävelnimi.f to Etumerkki.ylennys,
        Sävelnimi.g to null, Sävelnimi.g to Etumerkki.ylennys,
        Sävelnimi.a to null, Sävelnimi.h to Etumerkki.alennus, Sävelnimi.h to null,
    )

    /**
     * Flat spellings; they differ from the sharp table only at indices 1, 3, 6 and 8.
     */
    private val alennusnimet = listOf(
        Sävelnimi.c to null, Sävelnimi.d to Etumerkki.alennus,
        Sävelnimi.d to null, Sävelnimi.e to Etumerkki.alennus, Sävelnimi.e to null,
        Sävelnimi.f to null, Sävelnimi.g to Etumerkki.alennus,
        Sävelnimi.g to null, Sävelnimi.a to Etumerkki.alennus,
        Sävelnimi.a to null, Sävelnimi.h to Etumerkki.alennus, Sävelnimi.h to null,
    )
}
