package com.jalvatro.figurenoter.ydin

import kotlin.math.min

/** Kertausmäärän ja maalinumeron yläraja. */
const val kertojaEnintään = 9

/** Kertausmerkintöjen selitysrivit. */
fun kertauskuvaus(alkaa: Boolean, loppuu: Int?, maali: Int?): List<String> = buildList {
    if (alkaa) add("kertaus alkaa")
    if (maali != null) add("$maali. maali")
    if (loppuu != null) add("kertaus päättyy, $loppuu kertaa")
}

val Tahti.kertauskuvaus: List<String> get() = kertauskuvaus(kertausAlkaa == true, kertausLoppuu, maali)

val Tahtiasettelu.kertauskuvaus: List<String> get() = kertauskuvaus(kertausAlkaa, kertausLoppuu, maali)

/**
 * Tahtien soittojärjestys 0-pohjaisina indekseinä kertaukset ja maalit huomioiden.
 *
 * @param alkaen tahti, josta polku alkaa. Palautetaan polun osa tämän tahdin ensimmäisestä
 *   soittokerrasta alkaen; tyhjä, jos tahtia ei soiteta (paitsi tahdille `0`, jolloin koko polku).
 */
fun Kappale.soittojärjestys(alkaen: Int = 0): List<Int> {
    val n = tahdit.size
    // Caps the path at ten entries per bar so malformed marks cannot loop forever. For example, 4
    // bars give at most 40 entries.
    val yläraja = n * (kertojaEnintään + 1) // estää loputtoman silmukan virheellisillä merkinnöillä
    val polku = mutableListOf<Int>()
    var jaksonAlku = 0
    var kierros = 1
    var valmis = false
    var i = 0
    while (i < n && polku.size < yläraja) {
        val tahti = tahdit[i]
        // The first bar without an ending after a finished repeat resets the round state, so the
        // next section starts from this bar.
        if (tahti.maali == null && valmis) {
            valmis = false; kierros = 1; jaksonAlku = i
        }
        if (tahti.kertausAlkaa == true && i != jaksonAlku) {
            jaksonAlku = i
            kierros = 1
            valmis = false
        }
        val maali = tahti.maali
        // Toisen kierroksen maali ohitetaan
        if (maali != null && maali != kierros) {
            if (tahti.kertausLoppuu != null) valmis = true
            i++
            continue
        }
        polku.add(i)
        val kerrat = tahti.kertausLoppuu
        if (kerrat != null && !valmis) {
            // A count of 3 plays the section three times: rounds 1 and 2 jump back to jaksonAlku,
            // and round 3 falls through. Counts above the limit are capped at the limit.
            if (kierros < min(kerrat, kertojaEnintään)) { kierros++; i = jaksonAlku; continue }
            valmis = true
            jaksonAlku = i + 1
        }
        i++
    }
    val alkuIndeksi = polku.indexOf(alkaen)
    // If the start bar is never played, 0 still yields the whole path, for instance when bar 0 is
    // itself a skipped ending.
    if (alkuIndeksi < 0) return if (alkaen == 0) polku else emptyList()
    // subList is a view of polku, so it is copied into a list of its own.
    return polku.subList(alkuIndeksi, polku.size).toList()
}

/** Kappaleen kertausjaksot; loppumerkkiä seuraavat maalitahdit liitetään edeltävään jaksoon. */
val Kappale.kertausjaksot: List<Kertausjakso> get() {
    val jaksot = ArrayList<Kertausjakso>()
    var jaksonAlku = 0
    var alkuMerkitty = false
    for ((indeksi, tahti) in tahdit.withIndex()) {
        val edellinen = jaksot.lastOrNull()
        // An ending directly after a section's last bar extends that section's viimeinen. Its
        // end-mark position and count stay unchanged.
        if (edellinen != null && edellinen.viimeinen == indeksi - 1 && tahti.maali != null && tahti.kertausAlkaa != true) {
            jaksot[jaksot.lastIndex] = edellinen.copy(viimeinen = indeksi)
            jaksonAlku = indeksi + 1
            continue
        }
        if (tahti.kertausAlkaa == true) {
            jaksonAlku = indeksi
            alkuMerkitty = true
        }
        val kerrat = tahti.kertausLoppuu
        if (kerrat != null) {
            // Both position arguments start at the end-mark bar. The count is clamped to 2..9, so
            // a stored 1 or 0 still reads as 2.
            jaksot.add(Kertausjakso(jaksonAlku, indeksi, kerrat.coerceIn(2, kertojaEnintään), alkuMerkitty, indeksi))
            jaksonAlku = indeksi + 1
            alkuMerkitty = false
        }
    }
    return jaksot
}

/** Jakso, johon tahti kuuluu; null, jos tahti ei ole missään kertauksessa. */
fun Kappale.kertausjakso(tahdille: Int): Kertausjakso? = kertausjaksot.firstOrNull { it.sisältää(tahdille) }

val Kappale.onKertauksia: Boolean
    get() = tahdit.any { it.kertausAlkaa == true || it.kertausLoppuu != null || it.maali != null }

/**
 * Changes go to a copy of the bar list. The original Kappale is left untouched.
 */
private inline fun Kappale.tahdetMuutettu(muutos: (MutableList<Tahti>) -> Unit): Kappale {
    val uudet = tahdit.toMutableList()
    muutos(uudet)
    return copy(tahdit = uudet)
}

/** Kertaa [alue]-tahdit [kerrat] kertaa; alueen kanssa päällekkäiset jaksot poistetaan ensin. */
fun Kappale.kertaa(alue: IntRange, kerrat: Int = 2): Kappale {
    if (alue.first !in tahdit.indices || alue.last !in tahdit.indices) return this
    var kappale = this
    for (jakso in kertausjaksot.reversed())
        if (jakso.alku <= alue.last && jakso.viimeinen >= alue.first) kappale = kappale.poista(jakso)
    kappale = kappale.tahdetMuutettu { uudet ->
        for (i in alue) uudet[i] = uudet[i].copy(kertausAlkaa = null, kertausLoppuu = null, maali = null)
        uudet[alue.first] = uudet[alue.first].copy(kertausAlkaa = true)
        uudet[alue.last] = uudet[alue.last].copy(kertausLoppuu = kerrat.coerceIn(2, kertojaEnintään))
    }
    return kappale
}

/** Kertaa rivi, jolla [tahti] on, rivijaon [rivit]-avulla. */
fun Kappale.kertaaRivi(tahti: Int, rivit: List<List<Int>>): Kappale {
    val rivi = rivit.firstOrNull { tahti in it } ?: return this
    return rivi.firstOrNull()?.let { kertaa(it..rivi.last()) } ?: this
}

/** Rivin kertauksen vaihto: kertauksessa oleva tahti vapautetaan kertauksesta, muuten rivi kerrataan. */
fun Kappale.vaihdaRivinKertaus(tahti: Int, rivit: List<List<Int>>): Kappale =
    if (kertausjakso(tahti) == null && tahdit.getOrNull(tahti)?.kertausAlkaa != true) kertaaRivi(tahti, rivit)
    else poistaKertaus(tahti)

/**
 * Vaihtaa tahdin [i] alkumerkin. Olemassa oleva alkumerkki poistetaan; muuten merkki asetetaan
 * ja tahdin jakson (tai seuraavan jakson) aiempi alkumerkki poistetaan.
 */
fun Kappale.vaihdaKertauksenAlku(i: Int): Kappale {
    if (i !in tahdit.indices) return this
    if (tahdit[i].kertausAlkaa == true) return tahdetMuutettu { it[i] = it[i].copy(kertausAlkaa = null) }
    val jaksot = kertausjaksot
    // With no enclosing section, the new mark becomes the start of the next section, so that
    // section's old marked start is cleared to keep one start per section.
    val kertaus = jaksot.firstOrNull { it.sisältää(i) } ?: jaksot.firstOrNull { it.alku > i }
    return tahdetMuutettu {
        if (kertaus?.alkuMerkitty == true) it[kertaus.alku] = it[kertaus.alku].copy(kertausAlkaa = null)
        it[i] = it[i].copy(kertausAlkaa = true)
    }
}

/**
 * Vaihtaa tahdin [i] loppumerkin. Olemassa oleva loppumerkki poistetaan; muuten jakson loppumerkki
 * siirretään tähän kertausmäärineen, tai uusi merkki saa kaksi kertaa.
 */
fun Kappale.vaihdaKertauksenLoppu(i: Int): Kappale {
    if (i !in tahdit.indices) return this
    if (tahdit[i].kertausLoppuu != null) return tahdetMuutettu { it[i] = it[i].copy(kertausLoppuu = null) }
    val kertaus = kertausjakso(i)
    return tahdetMuutettu {
        var uusi = 2
        // Moving the end within a section keeps its count. A fresh end mark defaults to 2.
        if (kertaus != null && kertaus.loppu != i) {
            uusi = kertaus.kerrat
            it[kertaus.loppu] = it[kertaus.loppu].copy(kertausLoppuu = null)
        }
        it[i] = it[i].copy(kertausLoppuu = uusi)
    }
}

/** Asettaa tahdin kertausjakson kertausmäärän. */
fun Kappale.asetaKerrat(kerrat: Int, tahdille: Int): Kappale {
    val kertaus = kertausjakso(tahdille) ?: return this
    return tahdetMuutettu { it[kertaus.loppu] = it[kertaus.loppu].copy(kertausLoppuu = kerrat.coerceIn(2, kertojaEnintään)) }
}

/** Asettaa tahdin maalin; null poistaa maalin. */
fun Kappale.asetaMaali(maali: Int?, tahdille: Int): Kappale {
    if (tahdille !in tahdit.indices) return this
    val uudet = tahdit.toMutableList()
    uudet[tahdille] = uudet[tahdille].copy(maali = maali?.coerceIn(1, kertojaEnintään))
    return copy(tahdit = uudet)
}

/** Poistaa kertauksen, johon tahti kuuluu; muuten poistaa tahdin alkumerkin ja maalin. */
fun Kappale.poistaKertaus(tahdista: Int): Kappale {
    kertausjakso(tahdista)?.let { return poista(it) }
    if (tahdista !in tahdit.indices) return this
    return tahdetMuutettu { it[tahdista] = it[tahdista].copy(kertausAlkaa = null, maali = null) }
}

/**
 * Purkaa tahdin kertausjakson auki soittojärjestykseen ilman kertausmerkintöjä.
 * Palauttaa myös puretun osan jälkeisen tahdin indeksin; null, jos tahti ei ole kertauksessa.
 */
fun Kappale.puraKertaus(tahdista: Int): Pair<Kappale, Int?> {
    val jakso = kertausjakso(tahdista) ?: return this to null
    return pura(jakso)
}

/** Purkaa kaikki kertaukset lopusta alkaen. */
fun Kappale.puraKaikkiKertaukset(): Kappale = kertausjaksot.reversed().fold(this) { k, j -> k.pura(j).first }

private fun Kappale.pura(jakso: Kertausjakso): Pair<Kappale, Int> {
    var alue = copy(tahdit = tahdit.subList(jakso.alku, jakso.viimeinen + 1))
    if (!jakso.alkuMerkitty) alue = alue.tahdetMuutettu { it[0] = it[0].copy(kertausAlkaa = true) }
    // Expanded bars lose all repeat marks, so the result plays straight through.
    val purettu = alue.soittojärjestys().map { alue.tahdit[it].copy(kertausAlkaa = null, kertausLoppuu = null, maali = null) }
    val tahdit = tahdit.toMutableList()
    // Replacing the section shifts every later index. Expanding from the last section back, as
    // puraKaikkiKertaukset does, keeps the earlier sections' indices valid.
    tahdit.subList(jakso.alku, jakso.viimeinen + 1).clear()
    tahdit.addAll(jakso.alku, purettu)
    // The second value is the index after the expanded bars. A 2-bar section at index 3 played
    // twice becomes 4 bars, giving 7.
    return copy(tahdit = tahdit) to (jakso.alku + purettu.size)
}

private fun Kappale.poista(jakso: Kertausjakso): Kappale = tahdetMuutettu { tahdit ->
    if (jakso.alkuMerkitty) tahdit[jakso.alku] = tahdit[jakso.alku].copy(kertausAlkaa = null)
    tahdit[jakso.loppu] = tahdit[jakso.loppu].copy(kertausLoppuu = null)
    for (i in jakso.alku..jakso.viimeinen) tahdit[i] = tahdit[i].copy(maali = null)
}

/**
 * Siirtää poistettavan tahdin kertausmerkit naapureille: alkumerkki seuraavalle tahdille ja
 * loppumerkki edelliselle, ellei siinä jo ole loppumerkkiä. Tahti, jossa on sekä alku- että
 * loppumerkki, jätetään ennalleen.
 */
fun Kappale.siirräKertausmerkit(poistettavasta: Int): Kappale {
    if (poistettavasta !in tahdit.indices) return this
    val tahti = tahdit[poistettavasta]
    // A bar holding both marks is a one-bar repeat with no neighbour to receive both marks, so it
    // is left as is.
    if (tahti.kertausAlkaa == true && tahti.kertausLoppuu != null) return this
    val tahdit = tahdit.toMutableList()
    if (tahti.kertausAlkaa == true && poistettavasta + 1 < tahdit.size)
        tahdit[poistettavasta + 1] = tahdit[poistettavasta + 1].copy(kertausAlkaa = true)
    val kerrat = tahti.kertausLoppuu
    // An existing end mark on the previous bar is never overwritten.
    if (kerrat != null && poistettavasta > 0 && tahdit[poistettavasta - 1].kertausLoppuu == null)
        tahdit[poistettavasta - 1] = tahdit[poistettavasta - 1].copy(kertausLoppuu = kerrat)
    return copy(tahdit = tahdit)
}

/**
 * Tarkistaa kertausmerkinnät: sisäkkäiset kertaukset, kertaukset ilman loppua ja kertausten
 * ulkopuoliset maalit. Tulos tahtinumeron mukaan järjestettynä.
 */
fun Kappale.validoiKertaukset(): List<Epävarmuus> {
    val ongelmat = mutableListOf<Epävarmuus>()
    var avaaja: Int? = null
    for ((i, tahti) in tahdit.withIndex()) {
        if (tahti.kertausAlkaa == true) {
            avaaja?.let { auki ->
                ongelmat += Epävarmuus(i + 1, "Tahdissa ${i + 1} alkaa kertaus, vaikka tahdissa ${auki + 1} alkanut kertaus ei ole vielä päättynyt. Kertaukset eivät voi olla sisäkkäin.", Epävarmuus.Lähde.validointi)
            }
            avaaja = i
        }
        // An end mark closes the open start, so a later start is not reported as nested.
        if (tahti.kertausLoppuu != null) avaaja = null
    }
    avaaja?.let { auki ->
        if (ongelmat.none { it.tahti == auki + 1 })
            ongelmat += Epävarmuus(auki + 1, "Tahdissa ${auki + 1} alkavalta kertaukselta puuttuu loppu.", Epävarmuus.Lähde.validointi)
    }

    // Maalin on kuuluttava johonkin kertausjaksoon
    val jaksot = kertausjaksot
    for ((i, tahti) in tahdit.withIndex()) {
        if (tahti.maali != null && jaksot.none { it.sisältää(i) })
            ongelmat += Epävarmuus(i + 1, "Tahdin ${i + 1} maali ei kuulu mihinkään kertaukseen.", Epävarmuus.Lähde.validointi)
    }
    // Entries without a bar number sort first.
    return ongelmat.sortedBy { it.tahti ?: 0 }
}
