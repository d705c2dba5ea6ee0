package com.jalvatro.figurenoter.ydin

import kotlin.math.abs
import kotlin.math.max

const val oletusMelodianNimi = "Melodia"

/** GM-ohjelmanumeron soitinperhe; null, jos perheelle ei ole vastinetta. */
fun Soitin(gmOhjelma: Int): Soitin? = when (gmOhjelma) {
    in 0 until 8 -> Soitin.piano
    in 8 until 16 -> Soitin.kellopeli
    in 24 until 32 -> Soitin.kitara
    in 32 until 40 -> Soitin.basso
    in 72 until 80 -> Soitin.nokkahuilu
    else -> null
}

/** Raidan tapahtumat: 0 on melodia, muut lisäraitoja. */
fun Tahti.tapahtumat(raita: Int): List<Tapahtuma> =
    if (raita == 0) tapahtumat else lisäraidat?.getOrNull(raita - 1) ?: emptyList()

/** Asettaa raidan tapahtumat; puuttuvat lisäraidat täytetään tyhjillä. */
fun Tahti.asetaTapahtumat(uudet: List<Tapahtuma>, raita: Int): Tahti {
    if (raita == 0) return copy(tapahtumat = uudet)
    val lisät = lisäraidat.orEmpty().toMutableList()
    // For example, raita 3 with no extras adds two empty lists before setting index 2.
    while (lisät.size < raita) lisät.add(emptyList())
    lisät[raita - 1] = uudet
    return copy(lisäraidat = lisät)
}

/** Tahdin pituus: pisin melodian kestosta ja lisäraitojen leveyksien summista. */
val Tahti.pituus: Double
    get() = lisäraidat.orEmpty().fold(kesto) { pisin, raita -> max(pisin, raita.fold(0.0) { summa, t -> summa + t.leveys }) }

val Tahti.onTyhjä: Boolean get() = tapahtumat.isEmpty() && soinnut.isEmpty() && lisäraidat.orEmpty().all { it.isEmpty() }

/** Raitojen määrä; ilman raitatietoja kappaleessa on yksi raita. */
val Kappale.raitoja: Int get() = raidat?.size ?: 1

/** Moniraitaisessa kuvionuotissa täsmää tahtien lisäraidat raitojen määrään; muuten palauttaa yksiraitaiseen muotoon. */
fun Kappale.normalisoiRaidat(): Kappale {
    val r = raidat
    if (r != null && r.size >= 2 && laji == Kappalelaji.kuvionuotti) {
        return copy(tahdit = tahdit.map { t ->
            val lis = t.lisäraidat.orEmpty().toMutableList()
            while (lis.size < r.size - 1) lis.add(emptyList())
            // For example, 3 tracks give each bar exactly 2 extra lists, padded or trimmed.
            t.copy(lisäraidat = lis.take(r.size - 1))
        })
    }
    // When collapsing, an existing first track always overrides the instrument, even with a null
    // soitin.
    val melodia = r?.firstOrNull()
    return copy(
        tahdit = tahdit.map { it.copy(lisäraidat = null) },
        raidat = null,
        soitin = if (melodia != null) melodia.soitin else soitin
    )
}

fun Kappale.raidanNimi(i: Int): String = raidat?.getOrNull(i)?.nimi ?: oletusRaidanNimi(i)

fun oletusRaidanNimi(i: Int): String = if (i == 0) "Melodia" else "Raita ${i + 1}"

/** Lisää uuden raidan (vain kuvionuotti); palauttaa lisätyn raidan 0-pohjaisen indeksin. */
fun Kappale.lisääRaita(nimi: String, melodianNimi: String = oletusMelodianNimi): Pair<Kappale, Int?> {
    if (laji != Kappalelaji.kuvionuotti) return this to null
    val nykyiset = raidat ?: listOf(Raitatieto(melodianNimi, soitin))
    val uudet = nykyiset + Raitatieto(nimi)
    // The instrument moves into the first track's info. With no prior tracks this gives two tracks
    // and returns index 1.
    return copy(raidat = uudet, soitin = null).normalisoiRaidat() to uudet.size - 1
}

fun Kappale.raitatieto(i: Int): Raitatieto? {
    val olemassa = raidat ?: return if (i == 0) Raitatieto("Melodia", soitin) else null
    return olemassa.getOrNull(i)
}

fun Kappale.raidanSoitin(i: Int): Soitin = raitatieto(i)?.soitinlaji ?: Soitin.piano

fun Kappale.raidanVoimakkuus(i: Int): Double = raitatieto(i)?.äänenvoimakkuus ?: 1.0

val voimakkuusvaihtoehdot: List<Double> = listOf(0.25, 0.5, 0.75, 1.0)

fun Kappale.asetaSoitin(i: Int, uusi: Soitin): Kappale {
    // Piano is stored as null, other instruments by enum name.
    val lajinPakkaama = if (uusi == Soitin.piano) null else uusi.name
    val olemassa = raidat ?: return if (i == 0) copy(soitin = lajinPakkaama) else this
    if (i !in olemassa.indices) return this
    return copy(raidat = olemassa.toMutableList().also { it[i] = olemassa[i].copy(soitin = lajinPakkaama) })
}

/** Asettaa raidan voimakkuuden välille 0..1; täysi voimakkuus tallennetaan oletuksena (null). */
fun Kappale.asetaVoimakkuus(i: Int, voimakkuus: Double): Kappale {
    val olemassa = raidat ?: return this
    if (i !in olemassa.indices) return this
    val siivottu = voimakkuus.coerceIn(0.0, 1.0)
    return copy(raidat = olemassa.toMutableList().also {
        // The value is clamped first, e.g. 1.4 becomes 1.0, which is stored as null; -0.2 becomes
        // 0.0.
        it[i] = olemassa[i].let { vanha -> vanha.copy(vanha.nimi, vanha.soitin, if (siivottu == 1.0) null else siivottu) }
    })
}

fun Kappale.nimeäRaita(i: Int, nimi: String): Kappale {
    val olemassa = raidat ?: return this
    if (i !in olemassa.indices) return this
    return copy(raidat = olemassa.toMutableList().also { it[i] = olemassa[i].copy(nimi = nimi) })
}

/** Lisäraidan poisto; raidan 0 (melodia) ei voi poistua. Poistaa raidan tapahtumat kaikista tahdeista. */
fun Kappale.poistaRaita(i: Int): Kappale {
    val olemassa = raidat ?: return this
    if (i <= 0 || i !in olemassa.indices) return this
    val rivit = olemassa.toMutableList().also { it.removeAt(i) }
    // An extra track's events sit at lisäraidat index i - 1. Normalising afterwards collapses a
    // single remaining track to the one-track form.
    return copy(raidat = rivit, tahdit = tahdit.map { t -> t.copy(lisäraidat = t.lisäraidat?.toMutableList()?.also { if (i - 1 < it.size) it.removeAt(i - 1) }) }).normalisoiRaidat()
}

/** Raidan siirto ylös (-1)/alas (+1). Melodia ei siirry; kohdeindeksin pitää olla voimassa. Siirtää myös
 *  raidan tapahtumat kaikissa tahdeissa mukana. */
fun Kappale.siirräRaitaa(i: Int, suunta: Int): Kappale {
    val kohde = i + suunta
    val olemassa = raidat ?: return this
    // The melody cannot move and cannot be a target, and the step must be exactly one.
    if (i <= 0 || kohde <= 0 || abs(suunta) != 1 || i !in olemassa.indices || kohde !in olemassa.indices) return this
    // Both swapped indices shift down by one, and bars too short to hold both keep their lists
    // unchanged.
    return copy(raidat = olemassa.vaihdettu(i, kohde), tahdit = tahdit.map { t ->
        t.copy(lisäraidat = t.lisäraidat?.let { if (it.size >= max(i, kohde)) it.vaihdettu(i - 1, kohde - 1) else it })
    })
}

/** Kopio listasta, jossa kohdat a ja b ovat vaihtaneet paikkaa. */
private fun <T> List<T>.vaihdettu(a: Int, b: Int): List<T> = toMutableList().also { l ->
    val x = l[a]
    l[a] = l[b]
    l[b] = x
}

/** Vaihtaa raidan ja melodian (raita 0) paikat kaikissa tahdeissa ja raitatiedoissa. */
fun Kappale.vaihdettu(raita: Int): Kappale {
    // Without a track list raitoja is 1, so every track above 0 returns unchanged. Only events
    // move; chords stay with the Tahti.
    if (raita <= 0 || raita >= raitoja) return this
    return copy(tahdit = tahdit.map { t ->
        val poissa = t.tapahtumat
        t.copy(tapahtumat = t.tapahtumat(raita)).asetaTapahtumat(poissa, raita)
    }, raidat = raidat?.vaihdettu(0, raita))
}

/** Tekee raidasta melodiaraidan. */
fun Kappale.raitana(i: Int): Kappale = vaihdettu(i)

/** Vaihtaa raidan melodiaksi, ajaa muutoksen, normalisoi ja vaihtaa raidan takaisin paikalleen. */
fun <T> Kappale.muokkaaRaitaa(i: Int, muutos: (Kappale) -> Pair<Kappale, T>): Pair<Kappale, T> =
    muutos(vaihdettu(i)).let { (nuotit, tulos) -> nuotit.normalisoiRaidat().vaihdettu(i) to tulos }

/** Yksiraitainen stemma raidasta: lisäraidalta poistetaan tavut ja soinnut, soittimeksi tulee raidan soitin. */
fun Kappale.stemma(raita: Int): Kappale {
    // Swap first so the chosen track becomes the melody. For any track but 0, lyrics and chords
    // are dropped because they belonged to the original melody.
    val tulos = vaihdettu(raita)
    val nuottikantaan = if (raita <= 0) tulos else tulos.copy(
        tahdit = tulos.tahdit.map { it.copy(tapahtumat = it.tapahtumat.map { t -> t.tavulla(null, false) },
        soinnut = emptyList()) }
    )
    // The instrument is read from this Kappale, not from tulos, whose track list is already
    // swapped; normalising with raidat = null then drops every extra track.
    return nuottikantaan.copy(
        raidat = null,
        soitin = raitatieto(raita)?.soitin
    ).normalisoiRaidat()
}
