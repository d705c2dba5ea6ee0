/*
 * Lists the features a license can lock, each pairing the flag string used in license checks with
 * its display-name resource. Lisenssit passes an entry's lippu to the platform and license-state
 * checks, and kaikkiAuki and lisenssiAvaaKaiken go through every entry, so a new entry joins those
 * checks.
 */
package com.jalvatro.figurenoter.sovellus

import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.locked_chord_sheet_from_image
import lanrotix.sovellus.generated.resources.locked_chords_from_audio
import lanrotix.sovellus.generated.resources.locked_file_import
import lanrotix.sovellus.generated.resources.locked_midi
import lanrotix.sovellus.generated.resources.locked_notes_from_image
import lanrotix.sovellus.generated.resources.locked_presentation
import lanrotix.sovellus.generated.resources.locked_printing

import org.jetbrains.compose.resources.StringResource

/**
 * Lukittavat ominaisuudet. [lippu] on ominaisuuden avain lisenssissä, [nimi] sen näytettävä nimi.
 */
enum class Lukittava(val lippu: String, val nimi: StringResource) {
    tulostus("tulostus", Res.string.locked_printing),
    nuotitKuvasta("nuotit_kuvasta", Res.string.locked_notes_from_image),
    midi("midi", Res.string.locked_midi),
    esitys("esitys", Res.string.locked_presentation),
    tiedostotuonti("tiedostotuonti", Res.string.locked_file_import),
    sointulappuKuvasta("sointulappu_kuvasta", Res.string.locked_chord_sheet_from_image),
    /**
     * Flag strings are written without Finnish letters (soinnutÄänestä checks "soinnut_aanesta"),
     * so renaming an entry leaves its checked key unchanged.
     */
    soinnutÄänestä("soinnut_aanesta", Res.string.locked_chords_from_audio),
}
