package com.jalvatro.figurenoter.lisenssi

import java.io.File

/**
 * Varatunnisteen tallennus tiedostoon. Virheet niellään: lukuvirhe palauttaa null ja
 * kirjoitusvirhe ohitetaan.
 */
class TiedostoVaratunniste(private val tiedosto: File) : Varatunnisteet {

    override fun lue(): String? = runCatching {
        // Trimmed, so a blank file reads as null.
        tiedosto.readText().trim().ifEmpty { null }
    }.getOrNull()

    override fun tallenna(tunniste: String) {
        runCatching {
            tiedosto.parentFile?.mkdirs()
            // Written as given; whitespace added here is trimmed away on read.
            tiedosto.writeText(tunniste)
        }
    }
}
