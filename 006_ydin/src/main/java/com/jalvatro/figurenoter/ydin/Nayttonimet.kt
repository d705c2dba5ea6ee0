package com.jalvatro.figurenoter.ydin

/**
 * The letter from kirjain is uppercased.
 */
fun Sue4velkirjaimet.nimi(sävel: Sue4velnimi): String =
    kirjain(sävel).toString().uppercase()

fun Sue4velkirjaimet.näytä(sointunimi: String): String {
    // Only English lettering renames H; any other lettering returns the name unchanged.
    if (this != Sue4velkirjaimet.englanti) return sointunimi
    // "H7/H" becomes "B7/B", while an H elsewhere in the name is kept.
    return buildString {
        // null marks the start of the name.
        var edellinen: Char? = null
        sointunimi.forEach { merkki ->
            // Sointunimen alun tai kauttaviivan jälkeinen H on englanniksi B
            append(if (merkki == 'H' && (edellinen == null || edellinen == '/')) 'B' else merkki)
            edellinen = merkki
        }
    }
}

fun Sointu.näyttönimi(kirjaimet: Sue4velkirjaimet): String = kirjaimet.näytä(nimi)

fun Poikkeussue4vel.näyttönimi(kirjaimet: Sue4velkirjaimet): String = kirjaimet.näytä(nimi)

fun Sue4vellaji.näyttönimi(kirjaimet: Sue4velkirjaimet): String = kirjaimet.näytä(nimi)
