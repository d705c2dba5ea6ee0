/*
 * Builds display text for note letters and for chord, exception-tone and key names, and lets
 * English letter naming rename H as B.
 */
package com.jalvatro.figurenoter.ydin

fun Sävelkirjaimet.nimi(sävel: Sävelnimi): String =
    kirjain(sävel).toString().uppercase()

fun Sävelkirjaimet.näytä(sointunimi: String): String {
    if (this != Sävelkirjaimet.englanti) return sointunimi
    return buildString {
        var edellinen: Char? = null
        // For example, "H7/H" becomes "B7/B", while an H that is neither first nor right after a
        // slash is kept.
        sointunimi.forEach { merkki ->
            // Sointunimen alun tai kauttaviivan jälkeinen H on englanniksi B
            append(if (merkki == 'H' && (edellinen == null || edellinen == '/')) 'B' else merkki)
            edellinen = merkki
        }
    }
}

fun Sointu.näyttönimi(kirjaimet: Sävelkirjaimet): String = kirjaimet.näytä(nimi)

fun Poikkeussävel.näyttönimi(kirjaimet: Sävelkirjaimet): String = kirjaimet.näytä(nimi)

fun Sävellaji.näyttönimi(kirjaimet: Sävelkirjaimet): String = kirjaimet.näytä(nimi)
