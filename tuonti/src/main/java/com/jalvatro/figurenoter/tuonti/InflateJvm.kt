package com.jalvatro.figurenoter.tuonti

import java.util.zip.Inflater

/**
 * Purkaa raakaa deflate-dataa (ilman zlib-otsaketta) java.util.zip.Inflaterilla.
 *
 * @return täsmälleen [koko] tavua purettua dataa, tai null, jos purettu data ei täytä
 *         puskuria tai purku epäonnistuu.
 */
fun inflate(lähde: ByteArray, koko: Int): ByteArray? {
    val inf = Inflater(/* nowrap = */ true)
    return try {
        inf.setInput(lähde + byteArrayOf(0)) // Inflater kaipaa loppupadding — EOS
        val ulos = ByteArray(koko)
        var luettu = 0
        while (luettu < koko) {
            val osa = inf.inflate(ulos, luettu, koko - luettu)
            // A zero read that cannot progress (stream ended, input used up, dictionary wanted)
            // ends the loop, which would otherwise spin forever.
            if (osa == 0 && (inf.finished() || inf.needsInput() || inf.needsDictionary())) break
            luettu += osa
        }
        if (luettu == koko) ulos else null
    } catch (e: Exception) {
        null // korruptoitu data → null, ei virhettä
    } finally {
        // Frees the Inflater's native memory on every path.
        inf.end()
    }
}
