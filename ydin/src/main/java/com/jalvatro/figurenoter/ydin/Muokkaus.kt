package com.jalvatro.figurenoter.ydin

import kotlin.math.abs
import kotlin.math.roundToInt

// Nuotin muokkaustoiminnot.
// Kaikki palauttavat uuden [Kappale]-arvon (arvopohjainen muokkaus).

private val rivinvaihdot = Regex("\r\n|\r|\n")

// MARK: - Uuden kappaleen luonti

/** Uusi sointulehti neljällä tyhjällä tahdilla, oletuksena 4/4-tahtilajissa. */
fun uusiSointulehti(nimi: String = "", tahtilaji: Tahtilaji = Tahtilaji.neljäNeljäsosaa): Kappale {
    val kappale = Kappale(laji = Kappalelaji.sointulehti, nimi = nimi, tahtilaji = tahtilaji)
    val tahdit = List(4) { kappale.tyhjäTahti() }
    return kappale.copy(tahdit = tahdit)
}

// MARK: - Tyhjyys

/** Tyhjä = nimi ja tekijä tyhjiä ja ilman sisältöä (tahti / lisäsäkeistö). */
val Kappale.onTyhjä: Boolean
    get() = nimi.onTyhjäVälilyönneittä() &&
        (tekijä ?: "").onTyhjäVälilyönneittä() &&
        onIlmanSisältöä

private fun Char.onVälilyönti(): Boolean = this == '\t' || category == CharCategory.SPACE_SEPARATOR
private fun Char.onRivinvaihto(): Boolean =
    code in 0x0A..0x0D || code == 0x85 || code == 0x2028 || code == 0x2029

private fun String.onTyhjäVälilyönneittä(): Boolean = all { it.onVälilyönti() }
private fun String.onTyhjäVälilyönneinJaRivinvaihdoin(): Boolean =
    all { it.onVälilyönti() || it.onRivinvaihto() }

/** Ei säveliä, sanoja, sointuja, lisäraitojen sisältöä eikä kirjoitettuja lisäsäkeistöjä. */
val Kappale.onIlmanSisältöä: Boolean
    get() = lisäsäkeistöt.all { it.onTyhjäVälilyönneinJaRivinvaihdoin() } && tahdit.all { tahti ->
        tahti.soinnut.isEmpty() && tahti.tapahtumat.all { it !is Sävel && it.tavu.isNullOrEmpty() }
            && (tahti.lisäraidat ?: emptyList()).all { it.isEmpty() }
    }

/** Uusi tyhjä tahti; sointulehdessä se täytetään tauoilla tahdin [i] pituiseksi. */
fun Kappale.tyhjäTahti(i: Int = 1): Tahti =
    if (laji == Kappalelaji.sointulehti) {
        val tyhjä = Tahti()
        täytetty(tyhjä, i)
    } else {
        Tahti()
    }

/**
 * Täyttää tahdin loppuun tauoilla olemassa olevien tapahtumien perään: ensin paikan pituisia
 * taukoja niin monta kuin mahtuu, sitten jäännös lyhyemmillä tauoilla.
 */
fun Kappale.täytetty(tahti: Tahti, i: Int): Tahti {
    val odotettu = odotettuKesto(i)
    val paikka = Pituus.täyttö(paikanPituus(i)).firstOrNull() ?: return tahti
    val tapahtumat = tahti.tapahtumat.toMutableList()
    var kertymä = tahti.kesto
    while (kertymä + paikka.leveys <= odotettu + 1e-6) {
        tapahtumat.add(Tauko(paikka.kesto, paikka.pisteellinen))
        kertymä += paikka.leveys
    }
    val loppu = Pituus.täyttö(maxOf(0.0, odotettu - kertymä))
    for (jäännös in loppu) tapahtumat.add(Tauko(jäännös.kesto, jäännös.pisteellinen))
    return tahti.copy(tapahtumat = tapahtumat)
}

// MARK: - Tahdin muokkaus

/** Palauttaa kappaleen, jossa tahdin [i] korvaa [muutos]. */
inline fun Kappale.tahtiMuutettu(i: Int, muutos: (Tahti) -> Tahti): Kappale {
    val tahdit = this.tahdit.toMutableList()
    tahdit[i] = muutos(tahdit[i])
    return copy(tahdit = tahdit)
}

/** Tahdin sanarivi: tapahtumien tavut tekstiksi koottuina. */
fun Kappale.sanat(tahdissa: Int): String {
    val tavut = tahdit[tahdissa].tapahtumat.mapNotNull { t ->
        val tavu = t.tavu
        if (tavu.isNullOrEmpty()) null else Tavu(tavu, t.tavuJatkuu)
    }
    return Tavutus.tekstiksi(tavut)
}

/**
 * Asettaa tahdin sanat. Säveliä sisältävässä kuvionuotissa tavut sijoitetaan säveliin; muuten
 * tahti rakennetaan tavujen tauoista ja täytetään loppuun, ja soinnut sovitetaan uusiin paikkoihin.
 *
 * [tavuta] tavuttaa tekstin suomen kielen sääntöjen mukaan, kun tekstissä ei ole tavuviivoja.
 */
fun Kappale.asetaSanat(teksti: String, tahtiin: Int, tavuta: Boolean = false): Kappale {
    var tavut = Tavutus.jaa(teksti)
    // Säveliä sisältävässä kuvionuotissa tapahtumat säilyvät; vain tavut vaihtuvat.
    if (laji == Kappalelaji.kuvionuotti && tahdit[tahtiin].tapahtumat.any { it is Sävel }) {
        if (tavuta && !teksti.contains('-')) {
            val sävelet = tahdit[tahtiin].tapahtumat.count { it is Sävel }
            if (tavut.size < sävelet) tavut = Suomentavutus.tavuta(teksti)
        }
        return asetaSävelilleTavut(tavut, tahtiin)
    }

    if (laji == Kappalelaji.kuvionuotti && tavuta && !teksti.contains('-')) {
        val paikkoja = (odotettuKesto(tahtiin) / paikanPituus(tahtiin)).roundToInt()
        val tavuttaja = Suomentavutus.tavuta(teksti)
        // Tavutetaan vain, jos tavuja on iskuja vähemmän ja tavutettuinakin ne mahtuvat iskuihin
        if (tavut.size < paikkoja && tavuttaja.size <= paikkoja) tavut = tavuttaja
    }
    if (laji == Kappalelaji.sointulehti) {
        val paikkoja = maxOf(1, (odotettuKesto(tahtiin) / paikanPituus(tahtiin)).roundToInt())
        // Iskuihin mahtumattomat tavut yhdistetään viimeiseen iskuun
        if (tavut.size > paikkoja) {
            tavut = tavut.subList(0, paikkoja - 1) + Tavu(
                Tavutus.tekstiksi(tavut.subList(paikkoja - 1, tavut.size)),
                tavut.last().jatkuu
            )
        }
    }
    // Vanhat sanat ja tavujen kohdat sointujen ankkureiden siirtoa varten
    val vanhaTavuTeksti = sanat(tahtiin)
    val kohdat = tavujenKohdat(tahtiin)
    // Jokainen tavu saa paikan pituisen tauon, ja tahti täytetään loppuun
    val paikka = Pituus.täyttö(paikanPituus(tahtiin)).firstOrNull()
        ?: Pituus(Kesto.neljäsosa)
    val tapahtumat = tavut.map {
        Tauko(paikka.kesto, paikka.pisteellinen, it.teksti, it.jatkuu)
    }
    val tahti = täytetty(tahdit[tahtiin].copy(tapahtumat = tapahtumat), tahtiin)

    // Soinnut rajataan enintään viimeisen tapahtuman alkuun ja niiden iskut yksilöidään
    val viimeinen = tahti.tapahtumat.lastOrNull()
    val viimeistä = maxOf(0.0, tahti.kesto - (viimeinen?.leveys ?: 0.0))
    val ulottuvat = tahti.soinnut.map { it.copy(isku = minOf(it.isku, viimeistä)) }
    val vanhatSoinnut = tahdit[tahtiin].soinnut
    val soinnut = yksilöidytIskut(ulottuvat, emptyList(), odotettuKesto(tahtiin))
    val tahdit = this.tahdit.toMutableList()
    tahdit[tahtiin] = tahti.copy(soinnut = soinnut)
    val kappaleUusi = copy(tahdit = tahdit)
    if (laji != Kappalelaji.sointulehti) return kappaleUusi
    return kappaleUusi.siirräAnkkurit(tahtiin, vanhaTavuTeksti, kohdat, vanhatSoinnut)
}

/** Palauttaa tahtiin annetut tavut: säveliin, jos tahdissa on säveliä, muuten sanoina. */
fun Kappale.palautaTavut(tavut: List<Tavu>, tahtiin: Int): Kappale =
    if (tahdit[tahtiin].tapahtumat.any { it is Sävel })
        asetaSävelilleTavut(tavut, tahtiin)
    else
        asetaSanat(Tavutus.tekstiksi(tavut), tahtiin)

/**
 * Sijoittaa tavut järjestyksessä tahdin säveliin. Muiden tapahtumien tavut poistetaan,
 * puuttuvien tavujen sävelet jäävät ilman tavua ja ylimääräiset tavut yhdistetään viimeiseen säveleen.
 */
private fun Kappale.asetaSävelilleTavut(tavut: List<Tavu>, i: Int): Kappale {
    val alkuperäiset = tahdit[i].tapahtumat
    val sävelet = alkuperäiset.indices.filter { alkuperäiset[it] is Sävel }
    val tapahtumat = alkuperäiset.map { it.tavulla(null, false) }.toMutableList()
    for (n in sävelet.indices) {
        if (n < tavut.size) {
            tapahtumat[sävelet[n]] =
                tapahtumat[sävelet[n]].tavulla(tavut[n].teksti, tavut[n].jatkuu)
        }
    }
    val viimeinen = sävelet.lastOrNull()
    if (tavut.size > sävelet.size && viimeinen != null) {
        val loput = tavut.subList(sävelet.size - 1, tavut.size)
        tapahtumat[viimeinen] = tapahtumat[viimeinen].tavulla(
            Tavutus.tekstiksi(loput), loput.last().jatkuu
        )
    }
    val tahdit = this.tahdit.toMutableList()
    tahdit[i] = tahdit[i].copy(tapahtumat = tapahtumat)
    return copy(tahdit = tahdit)
}

/** Kuvionuotin tahdin tapahtumien tavuihin kirjoitettujen ylimääräisten tavujen määrä. */
fun Kappale.ylimääräisetTavut(tahdissa: Int): Int {
    if (laji != Kappalelaji.kuvionuotti) return 0
    val tavut = tahdit[tahdissa].tapahtumat.mapNotNull { it.tavu }
    return tavut.sumOf { Tavutus.jaa(it).size - 1 }
}

// MARK: - Sointujen sijoittelu

/**
 * Sointupaikat tahdin sisällä: jokaisen tapahtuman alku sekä paikanPituuden välein
 * olevat iskut tahdin loppuun asti, järjestettyinä.
 */
fun Kappale.sointupaikat(tahti: Int): List<Double> {
    val paikat = sortedSetOf<Double>()
    var kertymä = 0.0
    for (t in tahdit[tahti].tapahtumat) {
        paikat.add(kertymä)
        kertymä += t.leveys
    }
    val paikka = paikanPituus(tahti)
    var isku = 0.0
    // Iskut ulottuvat myös odotettua pidemmän tahdin loppuun
    while (isku < maxOf(odotettuKesto(tahti), kertymä) - 1e-6) {
        paikat.add(isku)
        isku += paikka
    }
    if (paikat.isEmpty()) paikat.add(0.0)
    return paikat.toList()
}

/**
 * Sointupaikat valitulla iskuruudukolla. [Iskuruudukko.neljäsosa] käyttää
 * paikanPituus-ruudukkoa.
 */
fun Kappale.sointupaikat(tahti: Int, ruudukko: Iskuruudukko): List<Double> {
    if (ruudukko == Iskuruudukko.neljäsosa) return sointupaikat(tahti)
    val kesto = maxOf(odotettuKesto(tahti), tahdit[tahti].kesto)
    val paikat = sortedSetOf<Double>()
    var isku = 0.0
    while (isku < kesto - 1e-6) { paikat.add(isku); isku += ruudukko.askel }
    // Kahdeksasosaruudukossa myös tapahtumien alut ovat paikkoja
    if (ruudukko == Iskuruudukko.kahdeksasosa) {
        var kertymä = 0.0
        for (t in tahdit[tahti].tapahtumat) { paikat.add(kertymä); kertymä += t.leveys }
    }
    if (paikat.isEmpty()) paikat.add(0.0)
    return paikat.toList()
}

/** Sijoittaa soinnun tahdin iskulle [iskulle]. */
fun Kappale.sijoitaSointu(sointu: Sointu, tahtiin: Int, iskulle: Double): Kappale =
    sijoitaSointu(sointu, tahtiin, Sointusijoitus(iskulle))

/**
 * Sijoittaa soinnun tahtiin [sijoitus]-tietojen mukaan; samalla iskulla ollut sointu korvautuu
 * ja soinnut järjestetään iskun mukaan.
 */
fun Kappale.sijoitaSointu(
    sointu: Sointu, tahtiin: Int, sijoitus: Sointusijoitus
): Kappale {
    val tahdit = this.tahdit.toMutableList()
    val tahti = tahdit[tahtiin]
    val sh = Tahdinsointu(sijoitus.isku, sointu, sijoitus.tavuankkuri, sijoitus.osuus)
    val soinnut = tahti.soinnut.filter { abs(it.isku - sijoitus.isku) > 1e-6 } + sh
    tahdit[tahtiin] = tahti.copy(soinnut = soinnut.sortedBy { it.isku })
    return copy(tahdit = tahdit)
}

/**
 * Asettaa soinnun kohdistimen osoittamaan kohtaan raidalla [raita]; puuttuvat tahdit
 * lisätään kappaleen loppuun.
 */
fun Kappale.asetaSointuSyöttökohtaan(sointu: Sointu, raita: Int, kohta: Kohdistin): Kappale {
    var k = this
    while (kohta.tahti !in 0 until k.tahdit.size) k = k.lisääTahti().first
    return k.sijoitaSointu(sointu, kohta.tahti, k.raitana(raita).iskukohta(kohta))
}

/** Poistaa tahdista soinnun, jonka isku on (melkein) [iskulta]. */
fun Kappale.poistaSointu(tahdista: Int, iskulta: Double): Kappale {
    val tahdit = this.tahdit.toMutableList()
    val tahti = tahdit[tahdista]
    val jäljelle = tahti.soinnut.filterNot { abs(it.isku - iskulta) < 1e-6 }
    tahdit[tahdista] = tahti.copy(soinnut = jäljelle)
    return copy(tahdit = tahdit)
}

/** Sointu, jonka isku on tahdissa (melkein) [iskulla]. */
fun Kappale.sointu(tahdissa: Int, iskulla: Double): Sointu? =
    tahdit[tahdissa].soinnut.firstOrNull { abs(it.isku - iskulla) < 1e-6 }?.sointu

// MARK: - Tahtien korvaus

/**
 * Korvaa tahtien tapahtumat [alkaen] lähtien [uudet]-tahtien tapahtumilla. Vanhan tahdin tavut
 * siirretään järjestyksessä uusiin säveliin; soinnut korvataan vain, jos jossain uudessa tahdissa
 * on sointuja. Puuttuvat tahdit lisätään.
 */
fun Kappale.korvaaTahdit(alkaen: Int, uudet: List<Tahti>): Kappale {
    if (uudet.isEmpty()) return this
    var k = copy(laji = Kappalelaji.kuvionuotti)
    if (alkaen == 0) k = k.copy(kohotahti = 0.0)
    val soinnuilla = uudet.any { it.soinnut.isNotEmpty() }
    for ((n, uusi) in uudet.withIndex()) {
        val i = alkaen + n
        while (k.tahdit.size <= i) k = k.lisääTahti().first
        val tavut = k.tahdit[i].tapahtumat.mapNotNull { t ->
            val tavu = t.tavu
            if (tavu == null) null else tavu to t.tavuJatkuu
        }
        var seuraava = 0
        val tapahtumat = uusi.tapahtumat.map { t ->
            if (t !is Sävel || seuraava >= tavut.size) t
            else t.tavulla(tavut[seuraava].first, tavut[seuraava++].second)
        }
        val tahdit = k.tahdit.toMutableList()
        tahdit[i] = if (soinnuilla) tahdit[i].copy(tapahtumat = tapahtumat, soinnut = uusi.soinnut)
        else tahdit[i].copy(tapahtumat = tapahtumat)
        k = k.copy(tahdit = tahdit)
    }
    return k.normalisoiRaidat()
}

// MARK: - Tahtien lisäys- ja poistotoiminnot

/**
 * Lisää tyhjän tahdin tahdin [jälkeen] perään (null: kappaleen loppuun) ja palauttaa kappaleen sekä
 * uuden tahdin indeksin.
 */
fun Kappale.lisääTahti(jälkeen: Int? = null): Pair<Kappale, Int> {
    val paikka = if (jälkeen != null) jälkeen + 1 else tahdit.size
    val tahdit = this.tahdit.toMutableList()
    tahdit.add(paikka, tyhjäTahti())
    return copy(tahdit = tahdit).normalisoiRaidat().siivoaViimeinenRivinvaihto() to paikka
}

/**
 * Poistaa tahdin [i]. Ainoaa tahtia ei poisteta vaan se tyhjennetään. Kertausmerkit siirretään
 * ennen poistoa, ja poistettavan tahdin rivinvaihto siirtyy edelliselle tahdille.
 */
fun Kappale.poistaTahti(i: Int): Kappale {
    if (tahdit.size <= 1) {
        val tahdit = this.tahdit.toMutableList()
        tahdit[0] = tyhjäTahti(0)
        return copy(tahdit = tahdit)
    }
    val tahdit = siirräKertausmerkit(i).tahdit.toMutableList()
    if (tahdit[i].rivinvaihto == true && i > 0) {
        tahdit[i - 1] = tahdit[i - 1].copy(rivinvaihto = true)
    }
    tahdit.removeAt(i)
    return copy(tahdit = tahdit).siivoaViimeinenRivinvaihto()
}

/** Vaihtaa tahdin [i] jälkeisen rivinvaihdon päälle tai pois. */
fun Kappale.vaihdaRivinvaihto(i: Int): Kappale {
    val tahdit = this.tahdit.toMutableList()
    val tahti = tahdit[i]
    tahdit[i] = tahti.copy(rivinvaihto = if (tahti.rivinvaihto == true) null else true)
    return copy(tahdit = tahdit).siivoaViimeinenRivinvaihto()
}

/**
 * Vaihtaa rivinvaihdon kohdistimen kohdalla: tahdin alussa edellisen tahdin jälkeen, muuten
 * kohdistimen tahdin jälkeen. Viimeisen tahdin lopussa lisätään uusi tyhjä tahti uudelle riville,
 * ja kohdistin siirtyy sen alkuun.
 */
fun Kappale.vaihdaRivinvaihto(kohdistimessa: Kohdistin): Pair<Kappale, Kohdistin> {
    val k = rajattu(kohdistimessa)
    if (tahdit.isEmpty()) return this to k
    if (k.kohta == 0 && k.tahti > 0)
        return vaihdaRivinvaihto(k.tahti - 1) to k
    val viimeinen = k.tahti == tahdit.size - 1
    if (viimeinen && tahdit[k.tahti].tapahtumat.isNotEmpty() &&
        k.kohta == tahdit[k.tahti].tapahtumat.size
    ) {
        val tahdit = this.tahdit.toMutableList()
        tahdit[k.tahti] = tahdit[k.tahti].copy(rivinvaihto = true)
        tahdit.add(tyhjäTahti())
        return copy(tahdit = tahdit).normalisoiRaidat() to Kohdistin(k.tahti + 1, 0)
    }
    return vaihdaRivinvaihto(k.tahti) to k
}

/**
 * Siirtää tahdin [tahti] edelliselle (-1) tai seuraavalle (+1) riville. [rivit] on nykyinen
 * rivijako tahtien indekseinä; nykyiset rivinvaihdot kirjoitetaan omiksi rivinvaihdoiksi.
 */
fun Kappale.siirräRiville(tahti: Int, suunta: Int, rivit: List<List<Int>>): Kappale {
    val rivi = rivit.indexOfFirst { tahti in it }
    if (rivi < 0 || abs(suunta) != 1) return this
    val tahdit = this.tahdit.toMutableList()
    val kohde = rivi + suunta
    fun aseta(i: Int, arvo: Boolean?) { tahdit[i] = tahdit[i].copy(rivinvaihto = arvo) }
    // Ei riviä kohteena: alas siirrettäessä tahti aloittaa uuden rivin
    if (kohde !in 0 until rivit.size) {
        if (suunta == 1 && tahti > 0) aseta(tahti - 1, true)
        return copy(tahdit = tahdit).siivoaViimeinenRivinvaihto()
    }
    // Nykyinen rivijako omiksi rivinvaihdoiksi
    for (r in rivit.dropLast(1)) aseta(r.last(), true)
    if (suunta < 0) {
        rivit[rivi].firstOrNull()?.let { if (it > 0) aseta(it - 1, null) }  // rivi liittyy edelliseen
        aseta(tahti, true)  // tahti päättää edellisen rivin
    } else {
        if (tahti > 0) aseta(tahti - 1, true)  // tahti aloittaa uuden rivin
        rivit[rivi].lastOrNull()?.let { aseta(it, null) }  // rivi liittyy seuraavaan
    }
    return copy(tahdit = tahdit).siivoaViimeinenRivinvaihto()
}

/** Poistaa kaikki rivinvaihdot. */
fun Kappale.poistaRivinvaihdot(): Kappale =
    copy(tahdit = tahdit.map { it.copy(rivinvaihto = null) })

/** Onko kappaleessa omia rivinvaihtoja. */
val Kappale.onOmaRivijako: Boolean get() = tahdit.any { it.rivinvaihto == true }

/** Viimeisessä tahdissa rivinvaihto on turha – sen jälkeen ei ole mitään. */
fun Kappale.siivoaViimeinenRivinvaihto(): Kappale {
    if (tahdit.isEmpty()) return this
    val tahdit = this.tahdit.toMutableList()
    val i = this.tahdit.size - 1
    tahdit[i] = tahdit[i].copy(rivinvaihto = null)
    return copy(tahdit = tahdit)
}

// MARK: - Tahtilajin vaihto

/**
 * Vaihtaa tahtilajin. Kohotahti nollataan, jos se olisi vähintään uuden tahtilajin mittainen.
 * Sointulehdessä jokaisen tahdin sanat asetetaan uudelleen uuteen tahtilajiin.
 */
fun Kappale.vaihdaTahtilaji(uusi: Tahtilaji): Kappale {
    var k = copy(
        tahtilaji = uusi,
        kohotahti = if (kohotahti >= uusi.kesto - 1e-6) 0.0 else kohotahti
    )
    if (laji != Kappalelaji.sointulehti) return k
    for (i in k.tahdit.indices) k = k.asetaSanat(k.sanat(i), i, tavuta = false)
    return k
}

/**
 * Asettaa tekstin sanat riveittäin tahdista [alkaen] lähtien, rivi tahtia kohden; puuttuvat tahdit
 * lisätään. Viimeinen tyhjä rivi ohitetaan. Palauttaa kappaleen ja viimeisen käytetyn tahdin.
 */
fun Kappale.asetaSanatRiveittäin(teksti: String, alkaen: Int, tavuta: Boolean = false): Pair<Kappale, Int> {
    var k = this
    var i = alkaen
    val rivit = teksti.split(rivinvaihdot)
    for ((n, rivi) in rivit.withIndex()) {
        if (n == rivit.size - 1 && rivi.isEmpty() && n > 0) break
        if (n > 0) i += 1
        while (i !in k.tahdit.indices) k = k.lisääTahti().first
        k = k.asetaSanat(rivi, i, tavuta)
    }
    return k to i
}

// MARK: - Sointujen siirto

/** Siirtää soinnun tahdin [tahdista] iskulta tahdin [tahtiin] iskulle. */
fun Kappale.siirräSointu(
    tahdista: Int, iskulta: Double, tahtiin: Int, iskulle: Double
): Kappale = siirräSointu(tahdista, iskulta, tahtiin, Sointusijoitus(iskulle))

fun Kappale.siirräSointu(
    tahdista: Int, iskulta: Double, tahtiin: Int, sijoitus: Sointusijoitus
): Kappale {
    if (tahdista !in tahdit.indices || tahtiin !in tahdit.indices) return this
    val valittu = sointu(tahdista, iskulta) ?: return this
    return poistaSointu(tahdista, iskulta).sijoitaSointu(
        valittu, tahtiin, sijoitus
    )
}

/** Voiko yksiraitaisen, pelkistä tauoista koostuvan kuvionuotin muuttaa sointulehdeksi. */
val Kappale.voiMuuttaaSointulehdeksi: Boolean
    get() = laji == Kappalelaji.kuvionuotti && raitoja == 1 && tahdit.all { t ->
        t.tapahtumat.all { it is Tauko }
    }

/**
 * Muuntaa kappaleen sointulehdeksi. Tahdit, joiden tapahtumat eivät ole tasaisesti paikan
 * pituisia tai joiden kesto poikkeaa odotetusta, rakennetaan uudelleen sanoista.
 */
fun Kappale.muutaSointulehdeksi(): Kappale {
    if (!voiMuuttaaSointulehdeksi) return this
    var k = copy(laji = Kappalelaji.sointulehti, raidat = null)
    for (i in k.tahdit.indices) {
        val iskuKesto = k.paikanPituus(i)
        val tasainen = k.tahdit[i].tapahtumat.all { abs(it.leveys - iskuKesto) < 1e-6 }
        if (!tasainen || abs(k.tahdit[i].kesto - k.odotettuKesto(i)) > 1e-6) {
            k = k.asetaSanat(k.sanat(i), i)
        }
    }
    return k
}

/** Muuntaa kappaleen kuvionuotiksi. */
fun Kappale.muutaKuvionuotiksi(): Kappale =
    copy(laji = Kappalelaji.kuvionuotti)
