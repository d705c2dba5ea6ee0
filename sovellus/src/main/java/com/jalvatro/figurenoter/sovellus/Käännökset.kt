/*
 * The lookup tables are built once, when the object initializes. Pairs without placeholders go
 * into a hash map for exact lookup. Pairs with placeholders become anchored regexes, ordered
 * longest first. englanniksi checks the map, then the regexes, and rebuilds the English text from
 * the captured values. raidanNimi and the argumentit lambdas send values back through englanniksi.
 */
package com.jalvatro.figurenoter.sovellus

/**
 * Kääntää suomenkieliset käyttöliittymätekstit englanniksi. Tekstit, joissa on
 * muotoilupaikkoja, käännetään kaavoina, ja paikkoihin osuneet arvot käännetään erikseen.
 */
object Käännökset {

    /** Sovelluksen omat käännösparit (suomi → englanti) ydinkäännösten lisäksi. */
    private val sovelluksen: List<Pair<String, String>> = listOf(
        "Tiedostotyyppiä ei tueta." to "This file type is not supported.",
        "Valitse kuvionuottitiedosto (.figurenotes), MusicXML (.musicxml, .mxl) tai MIDI-tiedosto (.mid)." to
            "Choose a Figurenotes file (.figurenotes), MusicXML (.musicxml, .mxl) or a MIDI file (.mid).",
        "MusicXML- ja MIDI-tuonti vaatii lisenssin." to
            "MusicXML and MIDI import requires a license.",
        "Ilman lisenssiä voit kirjoittaa, muokata, tallentaa, toistaa ja transponoida kappaleita. Lisenssiavaimen saat Nuottipaja Oy:ltä." to
            "Without a license you can write, edit, save, play and transpose songs. You can get a license key from Nuottipaja.",
        "Kuvaa ei voitu avata." to "The image could not be opened.",
        "Tiedostoa ei voitu lukea." to "The file could not be read.",
        "Skannausta ei voitu käsitellä." to "The scan could not be processed.",
        "Tekstintunnistusta ei ole vielä tällä alustalla." to
            "Text recognition is not available on this platform yet.",
        "Windowsin tekstintunnistusta ei voitu käynnistää." to
            "Windows text recognition could not be started.",
        "Windowsiin ei ole asennettu tekstintunnistuksen kieltä." to
            "No text recognition language is installed in Windows.",
        "Lisää kieli Windowsin asetuksista (Aika ja kieli > Kieli ja alue)." to
            "Add a language in Windows Settings (Time & language > Language & region).",
        "Säkeistöt %@ luettiin kuvasta ja tavutettiin automaattisesti. Tarkista sanat ja tavutus." to
            "Verses %@ were read from the image and hyphenated automatically. Check the lyrics and hyphenation.",
    )

    /** Kaavakohtainen muunnos paikkoihin osuneille arvoille yleisen käännöksen sijaan. */
    internal val argumentit: Map<String, (String) -> String> = mapOf(
        "Raidalta \"%@\" jätettiin pois säveliä tai merkintöjä, joita kuvionuotit eivät esitä. Tarkista raita." to
            { nimi: String -> raidanNimi(nimi) },
        "Säv. %@ · San. %@" to { nimi: String -> nimi },
        "San. %@" to { nimi: String -> nimi },
        "%@: tahdin %lld kestojen summa on %@ neljäsosaa, mutta tahtilaji %lld/%lld odottaa %@." to
            { nimi: String -> raidanNimi(nimi) },
    )

    /**
     * Matches %@, %d, %ld and %lld, optionally positional like %2$@, plus the escaped %%. Group 1
     * holds the position and group 2 the type, which is empty for %%.
     */
    private val paikka = Regex("%(\\d+\\$)?(lld|ld|d|@)|%%")

    fun englanniksi(teksti: String): String {
        // An exact match always wins before any template is tried.
        suorat[teksti]?.let { return it }
        for (kaava in kaavat) {
            // A template must match the whole text; otherwise the next, shorter template is tried.
            val osuma = kaava.lauseke.matchEntire(teksti) ?: continue
            val arvot = osuma.groupValues.drop(1).map {
                // A value uses the template's own converter when argumentit has one; otherwise it
                // is translated recursively.
                kaava.argumentti?.invoke(it) ?: englanniksi(it)
            }
            // Counts non-positional placeholders in the English text; positional ones don't
            // advance it.
            var seuraava = 0
            return paikka.replace(kaava.englanti) { täsmä ->
                when {
                    täsmä.value == "%%" -> "%"
                    täsmä.groupValues[1].isNotEmpty() -> {
                        // "%2$@" gives group "2$", so index 1. A missing value becomes an empty
                        // string.
                        val järjestys = täsmä.groupValues[1].dropLast(1).toInt() - 1
                        arvot.getOrElse(järjestys) { "" }
                    }
                    else -> arvot.getOrElse(seuraava++) { "" }
                }
            }
        }
        // Text that matches no entry is returned unchanged.
        return teksti
    }

    /**
     * These must stay declared above init, because initializers run in textual order and init
     * fills them.
     */
    private val suorat = HashMap<String, String>()
    private val kaavat = mutableListOf<Kaava>()

    init {
        // Application pairs come last, so for an identical Finnish text without placeholders they
        // overwrite the core entry in suorat.
        for ((fi, en) in ydinkäännökset + sovelluksen) {
            if (!paikka.containsMatchIn(fi)) {
                suorat[fi] = en
                continue
            }
            // Muotoilupaikat muutetaan kaappausryhmiksi, muu teksti täsmää sellaisenaan.
            val lauseke = buildString {
                append('^')
                var alku = 0
                for (täsmä in paikka.findAll(fi)) {
                    // Literal text between placeholders is escaped, so characters such as "." or
                    // "(" match only themselves.
                    append(Regex.escape(fi.substring(alku, täsmä.range.first)))
                    // %% becomes a literal %, %@ a lazy capture of any text, and numeric types a
                    // signed integer capture. "San. %@" therefore becomes ^, the escaped "San. ",
                    // then (.+?) and $.
                    append(
                        when (täsmä.groupValues[2]) {
                            "" -> "%"
                            "@" -> "(.+?)"
                            else -> "(-?\\d+)"
                        },
                    )
                    alku = täsmä.range.last + 1
                }
                append(Regex.escape(fi.substring(alku))).append('$')
            }
            // DOT_MATCHES_ALL lets %@ values span line breaks. The Finnish length becomes the sort
            // key.
            kaavat.add(Kaava(Regex(lauseke, RegexOption.DOT_MATCHES_ALL), en, fi.length, argumentit[fi]))
        }
        // Pisimmät kaavat kokeillaan ensin.
        kaavat.sortByDescending { it.tekstiä }
    }

    private val oletusraita = Regex("^Raita \\d+$")

    /**
     * Only "Melodia" and names like "Raita 3" go through englanniksi. Any other track name, such
     * as "Raita A", is returned as is.
     */
    fun raidanNimi(nimi: String): String =
        if (nimi != "Melodia" && !oletusraita.matches(nimi)) nimi else englanniksi(nimi)

    private class Kaava(
        val lauseke: Regex,
        val englanti: String,
        val tekstiä: Int,
        val argumentti: ((String) -> String)?,
    )
}
