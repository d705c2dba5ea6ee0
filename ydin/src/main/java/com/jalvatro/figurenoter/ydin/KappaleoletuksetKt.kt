package com.jalvatro.figurenoter.ydin

/** Sävellajin tekstimuoto, esim. "c-duuri", "ges-molli". [tekstistä] tulkitsee saman muodon. */
val Sävellaji.teksti: String
    get() {
        val ee = when (etumerkki) {
            null -> ""
            Etumerkki.ylennys -> "is"
            Etumerkki.alennus -> "es"
        }
        // Uses the enum names that tekstistä matches; for example, g with alennus in molli gives
        // "ges-molli".
        return "${perussävel.name}$ee-${laatu.name}"
    }

/**
 * Tulkitsee sävellajin tekstimuodosta (esim. "g-duuri", "ges-molli"). null, jos teksti ei ole
 * kelvollinen sävellaji (perussävel ja mahdollinen etumerkki, väliviiva, laatu).
 */
fun Sävellaji.Companion.tekstistä(teksti: String): Sävellaji? {
    // Empty pieces are dropped, so "c--duuri" parses like "c-duuri"; any other piece count gives
    // null.
    val osat = teksti.split("-").filter { it.isNotEmpty() }
    if (osat.size != 2) return null
    val laatu = Sävellaji.Laatu.entries.firstOrNull { it.name == osat[1] } ?: return null
    // Only the first character names the base note, and the rest must be exactly "", "is" or "es".
    // Matching against enum names is case-sensitive.
    val aakkonen = osat[0].firstOrNull() ?: return null
    val perussävel = Sävelnimi.entries.firstOrNull { it.name == aakkonen.toString() } ?: return null
    val ee = when (osat[0].drop(1)) {
        "" -> null
        "is" -> Etumerkki.ylennys
        "es" -> Etumerkki.alennus
        else -> return null
    }
    return Sävellaji(perussävel, ee, laatu)
}

/**
 * Valittavat sävellajit: 12 duuria ja 12 mollia, kukin sävelluokka kerran kummassakin laadussa.
 */
val Sävellaji.Companion.valittavat: List<Sävellaji>
    get() {
        // Each pitch class has one fixed spelling per quality, and transponoitu always returns one
        // of these spellings.
        val duurit = listOf(
            Sävelnimi.c to null,
            Sävelnimi.d to Etumerkki.alennus,
            Sävelnimi.d to null,
            Sävelnimi.e to Etumerkki.alennus,
            Sävelnimi.e to null,
            Sävelnimi.f to null,
            Sävelnimi.f to Etumerkki.ylennys,
            Sävelnimi.g to null,
            Sävelnimi.a to Etumerkki.alennus,
            Sävelnimi.a to null,
            Sävelnimi.h to Etumerkki.alennus,
            Sävelnimi.h to null,
        )
        val mollit = listOf(
            Sävelnimi.c to null,
            Sävelnimi.c to Etumerkki.ylennys,
            Sävelnimi.d to null,
            Sävelnimi.e to Etumerkki.alennus,
            Sävelnimi.e to null,
            Sävelnimi.f to null,
            Sävelnimi.f to Etumerkki.ylennys,
            Sävelnimi.g to null,
            Sävelnimi.g to Etumerkki.ylennys,
            Sävelnimi.a to null,
            Sävelnimi.h to Etumerkki.alennus,
            Sävelnimi.h to null,
        )
        return duurit.map { (nimi, ee) -> Sävellaji(nimi, ee, Sävellaji.Laatu.duuri) } +
            mollit.map { (nimi, ee) -> Sävellaji(nimi, ee, Sävellaji.Laatu.molli) }
    }

/** Sävellajin sointunimi; mollissa nimeen tulee pääte "m". */
val Sävellaji.nimi: String
    get() = sointunimi(perussävel, etumerkki, if (laatu == Sävellaji.Laatu.molli) "m" else "")

/**
 * Tämä sävellaji siirrettynä [puolisävelaskelta]: samanlaatuinen valittava sävellaji, jonka
 * perussävelen sävelluokka on siirretty sävelluokka.
 */
fun Sävellaji.transponoitu(puolisävelaskelta: Int): Sävellaji {
    // floorMod keeps the target in 0..11 even when the shift is negative.
    val kohde = Math.floorMod(perussävelenMidi + puolisävelaskelta, 12)
    return Sävellaji.valittavat.first {
        it.laatu == laatu && it.perussävelenMidi % 12 == kohde
    }
}

/**
 * Lyhin välimatka puolisävelaskelina tästä sävellajista [toinen]-sävellajiin, välillä -5..6.
 */
fun Sävellaji.välimatka(toinen: Sävellaji): Int {
    val matka = Math.floorMod(toinen.perussävelenMidi - perussävelenMidi, 12)
    // For example, from c to a the raw distance is 9, which is returned as -3; a tritone is
    // returned as +6.
    return if (matka > 6) matka - 12 else matka
}

/**
 * Tämä kappale siirrettynä sävellajiin [uusi]. Jos lyhimmän välimatkan transponointi ei mahdu,
 * transponoidaan oktaavin verran vastakkaiseen suuntaan.
 */
fun Kappale.sävellajissa(uusi: Sävellaji): Kappale {
    val askeleet = sävellaji.välimatka(uusi)
    // If the shortest shift does not fit, the octave complement is used instead; for example, +5
    // becomes -7 and -3 becomes 9.
    val transponoitu = if (askeleet == 0 || mahtuuTransponointi(askeleet)) {
        transponoitu(askeleet)
    } else {
        transponoitu(if (askeleet > 0) askeleet - 12 else askeleet + 12)
    }
    return transponoitu.copy(sävellaji = uusi)
}

/**
 * Tämä kappale transponoituna [suunta] puolisävelaskelta, sävellaji siirrettynä samoin.
 */
fun Kappale.transponoituPuolisävelaskel(suunta: Int): Kappale =
    transponoitu(suunta, sävellaji.transponoitu(suunta))
