package com.jalvatro.figurenoter.ydin

import java.util.Locale

/**
 * Merkki kerrallaan kirjoitettava sointumerkki ("C#m7", "Bb", "A/E", "G9").
 * Jokainen lisäys tai poisto palauttaa uuden tilan sekä tiedon siitä,
 * hyväksyttiinkö muutos.
 */
data class Sointukirjoitus(
    val teksti: String = "",
    /** Tosi, kun vahvistettua merkkijonoa ei tunnistettu soinnuksi;
     *  seuraava lisäys tai poisto nollaa sen. */
    val virhe: Boolean = false,
) {
    val onTyhjä: Boolean get() = teksti.isEmpty()

    fun lisää(merkki: Char): Pair<Sointukirjoitus, Boolean> {
        // The first character must be a root letter. Lower case is accepted because normalisoitu
        // capitalises it on confirmation.
        if (teksti.isEmpty() && merkki !in pohjakirjaimet) return this to false
        // Later characters are only filtered, not validated: "C#x" is accepted here and rejected
        // by vahvista. Input stops at enimmäispituus characters.
        if (teksti.isNotEmpty() && (!sallitut(merkki) || teksti.length >= enimmäispituus))
            return this to false
        return copy(teksti = teksti + merkki, virhe = false) to true
    }

    /**
     * Deleting from empty text is reported as rejected. Any deletion clears the error flag.
     */
    fun poista(): Pair<Sointukirjoitus, Boolean> =
        if (teksti.isEmpty()) this to false
        else copy(teksti = teksti.dropLast(1), virhe = false) to true

    fun tyhjennä(): Sointukirjoitus = Sointukirjoitus()

    /** Tunnistettu sointu palautetaan tyhjän kirjoituksen kanssa; muuten
     *  kirjoitus säilyy ja virhe merkitään, jos teksti ei ole tyhjä. */
    fun vahvista(): Pair<Sointukirjoitus, Sointu?> {
        // Empty text yields null without setting the error, so confirming nothing is not flagged.
        val sointu = sointu(teksti)
            ?: return copy(virhe = teksti.isNotEmpty()) to null
        return tyhjennä() to sointu
    }

    companion object {
        /** Sointumerkin enimmäispituus merkkeinä. */
        const val enimmäispituus = 12

        private val pohjakirjaimet = "ABCDEFGHabcdefgh".toSet()

        private fun sallitut(merkki: Char): Boolean =
            merkki.isLetter() || merkki.category in numerot ||
                merkki in "#♯♭/+°ø"

        /** Jäsennettäessä kanonisoidaan suuraakkonen ja kauttaviivamallin
         *  alaääni. Erikoismerkit jätetään koskemattomiksi, koska
         *  `onSointumerkki` hyväksyy ne. */
        fun sointu(teksti: String): Sointu? {
            val nimi = normalisoitu(teksti)
            return if (Sointu.onSointumerkki(nimi)) Sointu(nimi) else null
        }

        /** "cA7/b" -> "CA7/B". Jo kanonisoidusta soinnusta tulee sama
         *  vieläkin, joten funktio on idempotentti. */
        internal fun normalisoitu(teksti: String): String {
            val ensimmäinen = teksti.firstOrNull() ?: return teksti
            // Locale.ROOT keeps capitalisation independent of the default locale.
            val nimi = ensimmäinen.toString().uppercase(Locale.ROOT) + teksti.drop(1)
            // The last slash is taken, so in "C6/9" the "9" is uppercased as a no-op and the chord
            // stays intact.
            val kauttaviiva = nimi.lastIndexOf('/')
            if (kauttaviiva < 0) return nimi
            val basso = nimi.substring(kauttaviiva + 1)
            // A trailing slash, as in "C/", leaves the text unchanged.
            val kirjain = basso.firstOrNull() ?: return nimi
            return nimi.substring(0, kauttaviiva + 1) +
                kirjain.toString().uppercase(Locale.ROOT) + basso.drop(1)
        }

        private val numerot = setOf(
            CharCategory.DECIMAL_DIGIT_NUMBER,
            CharCategory.LETTER_NUMBER,
            CharCategory.OTHER_NUMBER,
        )
    }
}
