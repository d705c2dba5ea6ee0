@file:JvmName("SointukulkuKt")

package com.jalvatro.figurenoter.ydin

/** Sointumerkkien kaava: pohjaääni, laatu, korkeuden muokkaukset & co. */
private val sointumerkkiKaava = Regex(
    "[A-H](#|b|♯|♭)?" +
        "(m|mi|min|maj|M|dim|aug|\\+|°|ø)?" +
        "(maj)?" +
        "(2|4|5|6|7|9|11|13|6/9)?" +
        "((sus[24]?)|(add[29]|add11|add13)|([b#♭♯](5|9|11|13)))*" +
        "(/[A-H](#|b|♯|♭)?)?",
)

/** Kappaleen sointukulku tekstinä: tahdit pystyviivoin erotettuina,
 *  tahdin sisällä soinnut iskun mukaan järjestettyinä välilyönnein ja
 *  tyhjä tahti merkkinä [Sointukulku.tyhjäTahti]. */
val Kappale.sointukulkuTekstinä: String
    get() = tahdit.joinToString(" | ") { tahti ->
        tahti.soinnut.sortedBy { it.isku }
            .joinToString(" ") { it.sointu.nimi }.ifEmpty { Sointukulku.tyhjäTahti }
    }

/** Täsmääkö teksti kokonaan sointumerkin kaavaan. Tyhjä ei ole
 *  sointumerkki. */
fun Sointu.Companion.onSointumerkki(teksti: String): Boolean =
    sointumerkkiKaava.matches(teksti)

/** Jakaa tekstin tyhjämerkkien kohdalta osiin; peräkkäiset tyhjämerkit
 *  eivät tuota tyhjiä osia. Muut merkit jätetään koskemattomiksi. */
internal fun String.erotaVälilyönneillä(): List<String> {
    val lisäosat = mutableListOf<String>()
    val nykyinen = StringBuilder()
    // isWhitespace also matches tabs and line breaks, so these separate chords just as spaces do.
    for (merkki in this) {
        if (merkki.isWhitespace()) {
            if (nykyinen.isNotEmpty()) { lisäosat.add(nykyinen.toString()); nykyinen.clear() }
        } else {
            nykyinen.append(merkki)
        }
    }
    // The last token has no whitespace after it and is only added here, so "  C  G " gives ["C",
    // "G"].
    if (nykyinen.isNotEmpty()) lisäosat.add(nykyinen.toString())
    return lisäosat
}
