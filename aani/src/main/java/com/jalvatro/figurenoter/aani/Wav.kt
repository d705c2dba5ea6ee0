package com.jalvatro.figurenoter.aani

import kotlin.ranges.coerceIn

/**
 * WAVE-otsake ja 16-bittinen PCM-muunnos yhdelle kanavalle.
 *
 * Näytteet rajataan välille -1…1, ettei 16-bitin katto ylity.
 *
 * WavKirjoittaja kirjoittaa otsakkeen ensin nollakokoisena ja korjaa sen
 * todelliseen näytemäärään suljettaessa.
 */
object Wav {
    const val otsakkeenPituus = 44

    /** 44-tavuinen otsake yksikanavaiselle 16-bittiselle PCM:lle. */
    fun otsake(näytteitä: Int, näytetaajuus: Int): ByteArray {
        val dataTavut = näytteitä * 2 // s16le yksi kanava
        val o = ByteArray(otsakkeenPituus)
        o.tekstiksi(0, "RIFF")
        // 36 is the 44-byte header minus the 8 bytes of "RIFF" and this field. Example: 1000
        // samples gives 36 + 2000 = 2036.
        o.luvuksi32(4, 36 + dataTavut) // RIFF-koko: kaikki tämän kentän jälkeen
        o.tekstiksi(8, "WAVE")
        o.tekstiksi(12, "fmt ")
        o.luvuksi32(16, 16) // fmt-lohkon koko
        o.luvuksi16(20, 1) // WAVE_FORMAT_PCM
        o.luvuksi16(22, 1) // yksi kanava
        o.luvuksi32(24, näytetaajuus)
        // Example: 44100 Hz mono 16-bit gives 88200 bytes per second.
        o.luvuksi32(28, näytetaajuus * 2) // tavua sekunnissa
        o.luvuksi16(32, 2) // kehyksen koko tavuina
        o.luvuksi16(34, 16) // bittiä näytteellä
        o.tekstiksi(36, "data")
        o.luvuksi32(40, dataTavut)
        return o
    }

    /** [määrä] ensimmäistä näytettä pcm_s16le-tavuiksi. */
    fun pcm16(näytteet: FloatArray, määrä: Int = näytteet.size): ByteArray {
        // määrä must not exceed näytteet.size, or indexing throws.
        val tavut = ByteArray(määrä * 2)
        for (i in 0 until määrä) {
            val v =
                (näytteet[i]
                    .coerceIn( -1.0f, 1.0f) * Short.MAX_VALUE.toFloat()).toInt()
            tavut[2 * i] = v.toByte() //  pienin tavu ensin (little-endian)
            // toByte keeps the low 8 bits, so shifting by 8 yields the high byte.
            tavut[2 * i + 1] = (v shr 8).toByte()
        }
        return tavut
    }

    private fun ByteArray.tekstiksi(
        minEro: Int,
        teksti: String,
    ) = teksti.forEachIndexed { i, c -> this[minEro + i] = c.code.toByte() }

    private fun ByteArray.luvuksi32(
        minEro: Int,
        luku: Int,
    ) = repeat(4) { this[minEro + it] = (luku shr (8 * it)).toByte() } // little-endian

    private fun ByteArray.luvuksi16(
        minEro: Int,
        luku: Int,
    ) = repeat(2) { this[minEro + it] = (luku shr (8 * it)).toByte() }
}
