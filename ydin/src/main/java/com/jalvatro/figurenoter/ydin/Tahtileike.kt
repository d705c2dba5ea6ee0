package com.jalvatro.figurenoter.ydin

import kotlinx.serialization.Serializable

/**
 * Kopioitujen tahtien leike, jonka voi muuttaa JSON-muotoon ja lukea takaisin.
 */
@Serializable
data class Tahtileike(val tahdit: List<Tahti>) {
    /**
     * Shares the Json instance of Kuvionuottitiedosto, so its settings also govern how the clip is
     * encoded and read.
     */
    fun json(): String = Kuvionuottitiedosto.json.encodeToString(serializer(), this)

    companion object {
        const val tyyppi = "com.jalvatro.figurenotes.bars"

        /** Palauttaa null, jos JSON ei kelpaa tai leikkeessä ei ole yhtään tahtia. */
        fun lue(json: String): Tahtileike? =
            runCatching { Kuvionuottitiedosto.json.decodeFromString(serializer(), json) }
                .getOrNull()
                ?.takeIf { it.tahdit.isNotEmpty() }
    }
}
