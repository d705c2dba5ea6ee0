@file:JvmName("OminaisuustasoKt")

package com.jalvatro.figurenoter.ydin

/** Perustason tahtilajit — muut näkyvät vasta täydellä tasolla. */
val Tahtilaji.Companion.perustahtilajit get() = listOf(
    Tahtilaji(2, 4), Tahtilaji(3, 4), Tahtilaji(4, 4), Tahtilaji(6, 8),
)

/**
 * Valittavat tahtilajit [taso]lla. Perustasolla mukana ovat perustahtilajit
 * sekä [nykyinen], vaikka se ei kuuluisi niihin.
 */
fun Tahtilaji.Companion.valittavat(
    taso: Ominaisuustaso,
    nykyinen: Tahtilaji?,
): List<Tahtilaji> =
    if (taso == Ominaisuustaso.kaikki) valittavat
    else valittavat.filter { it in perustahtilajit || it == nykyinen }

/** Onko soinnussa poikkeussäveliä, muu laatu tai erillinen basso. */
val Sointu.onPoikkeuksia get() = poikkeussävelet.isNotEmpty() || laatu == Sointulaatu.muu || basso != null

/** Mallin lisäominaisuudet, jotka kappaleessa on käytössä. */
val Kappale.käytetytLisäominaisuudet: Set<Lisäominaisuus> get() = buildSet {
    if (onKertauksia) add(Lisäominaisuus.kertaukset)
    // Only more than one track counts as using tracks.
    if (raitoja > 1) add(Lisäominaisuus.raidat)
    if (onKohotahti) add(Lisäominaisuus.kohotahti)
    // A time signature outside perustahtilajit counts as a used feature, so the basic level still
    // shows rare signatures for this piece.
    if (tahtilaji !in Tahtilaji.perustahtilajit) add(Lisäominaisuus.harvinaisetTahtilajit)
    if (tahdit.any { it.soinnut.any { s -> s.sointu.onPoikkeuksia } }) {
        add(Lisäominaisuus.sointujenPoikkeukset)
    }
    // A tavuankkuri or an osuus on any chord counts as using placement.
    if (tahdit.any { it.soinnut.any { s -> s.tavuankkuri != null || s.osuus != null } }) {
        add(Lisäominaisuus.sointujenSijoittelu)
    }
}

/** Näkyykö lisäominaisuus [taso]lla tai onko se jo käytössä kappaleessa? */
fun näkyvissä(ominaisuus: Lisäominaisuus, taso: Ominaisuustaso, kappale: Kappale? = null): Boolean =
    taso == Ominaisuustaso.kaikki || kappale != null && ominaisuus in kappale.käytetytLisäominaisuudet

/** Lisäominaisuus, johon editorikomento liittyy, tai null. */
val Editorikomento.lisäominaisuus: Lisäominaisuus? get() = when {
    // katkaiseTahti is matched by equality, but raita by type, so every raita command maps to
    // raidat.
    this == Editorikomento.katkaiseTahti -> Lisäominaisuus.tahdinKatkaisu
    this is Editorikomento.raita -> Lisäominaisuus.raidat
    else -> null
}

/** Ohjekartan rivit, joiden kaikki komennot näkyvät [taso]lla. */
fun Näppäinkartta.ohje(
    kirjaimet: Sävelkirjaimet = Sävelkirjaimet.suomi,
    taso: Ominaisuustaso,
    kappale: Kappale? = null,
): List<Näppäinohje> = ohje(kirjaimet).filter { rivi ->
    rivi.komennot.all { komento ->
        val komentotaso = komento.lisäominaisuus ?: return@all true
        // One command from a hidden feature hides the whole row. Commands with no feature never
        // hide a row.
        näkyvissä(komentotaso, taso, kappale)
    }
}
