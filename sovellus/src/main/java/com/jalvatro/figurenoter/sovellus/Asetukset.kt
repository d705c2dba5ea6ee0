/*
 * Holds the app-wide settings as properties of one object, each delegated to `asetus` with a
 * storage key, a default, and a pair of functions that read and write the value through
 * `Asetusvarasto`. Booleans, texts and doubles use the store's own readers and `aseta` overloads
 * directly. Enums are stored by constant name and matched back by name. Whole numbers are written
 * as doubles and read back with `toInt()`, so a stored 4.0 reads as 4. The key string, not the
 * property name, identifies each stored value.
 */
package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.sovellus.editori.Sointusijoittelu
import com.jalvatro.figurenoter.sovellus.piirto.Nuottityyli
import com.jalvatro.figurenoter.ydin.Iskuruudukko
import com.jalvatro.figurenoter.ydin.Midisyöttötila
import com.jalvatro.figurenoter.ydin.Näkymä
import com.jalvatro.figurenoter.ydin.Ominaisuustaso
import com.jalvatro.figurenoter.ydin.Rytmikvantisointi
import com.jalvatro.figurenoter.ydin.Sijoittelutapa
import com.jalvatro.figurenoter.ydin.Säestysrytmi
import com.jalvatro.figurenoter.ydin.Säestysvaihe

/**
 * Koko sovelluksen yhteiset asetukset. Jokaisella on oma avaimensa ja oletuksensa, ja arvo
 * tallentuu sovelluksen asetusvarastoon automaattisesti asettamisen myötä.
 */
object Asetukset {
    // ── Peruslukemat: rytmi, sävellaji, esitys, äänipalaute, midi, paletti ──

    var tempo: Double by asetus("tempo", 100.0, Asetusvarasto::luku, Asetusvarasto::aseta)
    /**
     * Time signature and key are kept as free text; nothing here checks their format.
     */
    var oletustahtilaji: String by asetus("oletus.tahtilaji", "", Asetusvarasto::teksti, Asetusvarasto::aseta)
    var oletussävellaji: String by asetus("oletus.savellaji", "", Asetusvarasto::teksti, Asetusvarasto::aseta)
    /**
     * Separate from `nauhoitusEsisyöttö`, which uses its own key, so the two flags change
     * independently.
     */
    var esisyöttö: Boolean by asetus("esitys.esisyotto", true, Asetusvarasto::totuus, Asetusvarasto::aseta)
    /**
     * The reader looks up the stored text among `entries` by exact `name`; if no constant matches,
     * for example after a constant is renamed, `firstOrNull` yields null rather than throwing.
     */
    var säestysvaihe: Säestysvaihe by asetus(
        "esitys.saestysvaihe", Säestysvaihe.oletus,
        { Asetusvarasto.teksti(it)?.let { k -> Säestysvaihe.entries.firstOrNull { e -> e.name == k } } },
        { k, v -> Asetusvarasto.aseta(k, v.name) })
    var säestysrytmi: Säestysrytmi by asetus(
        "esitys.saestysrytmi", Säestysrytmi.oletus,
        { Asetusvarasto.teksti(it)?.let { k -> Säestysrytmi.entries.firstOrNull { e -> e.name == k } } },
        { k, v -> Asetusvarasto.aseta(k, v.name) })
    /**
     * This key has no dotted group prefix, unlike most others; changing the string would make
     * reads and writes go to a different key than values already stored.
     */
    var äänipalaute: Boolean by asetus("aanipalaute", true, Asetusvarasto::totuus, Asetusvarasto::aseta)
    /**
     * Stored as the constant's name, so renaming a `Midisyöttötila` constant breaks the match for
     * stored values, just as for the other enum settings.
     */
    var miditila: Midisyöttötila by asetus(
        "midi.tila", Midisyöttötila.sävelet,
        { Asetusvarasto.teksti(it)?.let { k -> Midisyöttötila.entries.firstOrNull { e -> e.name == k } } },
        { k, v -> Asetusvarasto.aseta(k, v.name) })
    /** Kokonaisluku tallennetaan varastoon lukuna. */
    var jakopiste: Int by asetus("midi.jakopiste", 60,
        { Asetusvarasto.luku(it)?.toInt() }, { k, v -> Asetusvarasto.aseta(k, v.toDouble()) })
    var paletinEtumerkki: String by asetus("paletti.etumerkki", "", Asetusvarasto::teksti, Asetusvarasto::aseta)
    var paletinLiite: String by asetus("paletti.liite", "", Asetusvarasto::teksti, Asetusvarasto::aseta)

    // ── Soinnut: sijoittelutapa ja iskuruudukko ──

    var sijoittelutapa: Sijoittelutapa by asetus(
        "soinnut.sijoittelu", Sointusijoittelu.tapaOletus,
        { Asetusvarasto.teksti(it)?.let { k -> Sijoittelutapa.entries.firstOrNull { e -> e.name == k } } },
        { k, v -> Asetusvarasto.aseta(k, v.name) })
    /**
     * Both chord defaults come from `Sointusijoittelu`, so changing them there also changes these
     * settings' defaults.
     */
    var iskuruudukko: Iskuruudukko by asetus(
        "soinnut.ruudukko", Sointusijoittelu.ruudukkoOletus,
        { Asetusvarasto.teksti(it)?.let { k -> Iskuruudukko.entries.firstOrNull { e -> e.name == k } } },
        { k, v -> Asetusvarasto.aseta(k, v.name) })

    // ── Tulosteen valinnat ──

    var tulosteenSisältö: Näkymä by asetus(
        "tuloste.sisalto", Näkymä.melodia,
        { Asetusvarasto.teksti(it)?.let { k -> Näkymä.entries.firstOrNull { e -> e.name == k } } },
        { k, v -> Asetusvarasto.aseta(k, v.name) })
    /**
     * Plain boolean settings like this one read with `Asetusvarasto::totuus` and write through the
     * Boolean overload of `aseta`.
     */
    var tulosteenOpaste: Boolean by asetus("tuloste.opaste", false, Asetusvarasto::totuus, Asetusvarasto::aseta)
    var tulosteenSanat: Boolean by asetus("tuloste.sanat", true, Asetusvarasto::totuus, Asetusvarasto::aseta)

    // ── Ominaisuustaso, oletuksena perus ──

    var ominaisuustaso: Ominaisuustaso by asetus(
        "ominaisuudet.taso", Ominaisuustaso.perus,
        { Asetusvarasto.teksti(it)?.let { k -> Ominaisuustaso.entries.firstOrNull { e -> e.name == k } } },
        { k, v -> Asetusvarasto.aseta(k, v.name) })

    /** Nuottien piirtotyyli. */
    var nuottityyli: Nuottityyli by asetus(
        "nuotit.tyyli", Nuottityyli.oletus,
        { Asetusvarasto.teksti(it)?.let { k -> Nuottityyli.entries.firstOrNull { e -> e.name == k } } },
        { k, v -> Asetusvarasto.aseta(k, v.name) })

    /** Tavutetaanko sanat. */
    var tavutus: Boolean by asetus("sanat.tavutus", true, Asetusvarasto::totuus, Asetusvarasto::aseta)

    // ── Nauhoitus: esisyöttö, metronomi, pyöristys ──

    var nauhoitusEsisyöttö: Boolean by asetus("nauhoitus.esisyotto", true, Asetusvarasto::totuus, Asetusvarasto::aseta)
    var nauhoitusMetronomi: Boolean by asetus("nauhoitus.metronomi", true, Asetusvarasto::totuus, Asetusvarasto::aseta)
    /**
     * Only the nested enum's simple constant name is stored, e.g. `selkeä`, without its enclosing
     * `Rytmikvantisointi`.
     */
    var nauhoitusPyöristys: Rytmikvantisointi.Pyöristys by asetus(
        "nauhoitus.pyoristys", Rytmikvantisointi.Pyöristys.selkeä,
        { Asetusvarasto.teksti(it)?.let { k -> Rytmikvantisointi.Pyöristys.entries.firstOrNull { e -> e.name == k } } },
        { k, v -> Asetusvarasto.aseta(k, v.name) })

    // ── Nuottiasettelu: tahteja rivillä ja tasaiset rivit ──

    var tahtejaRivilla: Int by asetus("asettelu.tahtejaRivilla", 4, { Asetusvarasto.luku(it)?.toInt() }, { k, v -> Asetusvarasto.aseta(k, v.toDouble()) })
    /**
     * Independent of `tahtejaRivilla` in storage: each has its own key, so setting one leaves the
     * other's stored value untouched.
     */
    var tasaisetRivit: Boolean by asetus("asettelu.tasaisetRivit", true, Asetusvarasto::totuus, Asetusvarasto::aseta)
}
