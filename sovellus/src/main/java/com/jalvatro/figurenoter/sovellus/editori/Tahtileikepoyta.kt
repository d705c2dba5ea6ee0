package com.jalvatro.figurenoter.sovellus.editori

import com.jalvatro.figurenoter.ydin.Tahtileike

/** Tahtien leikepöytä: tahtileikkeet kirjoitetaan leikepöydälle JSON-muodossa omalla muototunnuksellaan. */
object Tahtileikepoyta {
    private var asetettu: Leikepöytä? = null

    /** Käytettävä leikepöytä; oletuksena järjestelmän leikepöytä. */
    var leikepöytä: Leikepöytä
        get() = asetettu ?: järjestelmänLeikepöytä().also { asetettu = it }
        set(arvo) {
            asetettu = arvo
        }

    fun kirjoita(leike: Tahtileike) {
        // lue uses the same format id; a different id would make lue return null.
        leikepöytä.kirjoita("com.jalvatro.figurenotes.bars", leike.json())
    }

    /** Lukee tahtileikkeen leikepöydältä; null, jos leikepöydällä ei ole tahtileikettä. */
    fun lue(): Tahtileike? = leikepöytä.lue("com.jalvatro.figurenotes.bars")?.let { Tahtileike.lue(it) }
}
