/*
 * Persists a TallennettuLisenssi as JSON in one file. Both methods are synchronized on the
 * instance, so a read never overlaps a write through the same holvi. Reads turn any failure into
 * null, and writes log failures instead of throwing.
 */
package com.jalvatro.figurenoter.lisenssi

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * Tiedostoon tallentava lisenssiholvi.
 *
 * Kirjoitus tehdään väliaikaiseen tiedostoon, joka siirretään atomisesti paikalleen, jottei
 * keskeytynyt kirjoitus jätä rikkinäistä tiedostoa.
 */
class TiedostoHolvi(private val tiedosto: File) : Lisenssiholvi {

    @Synchronized
    override fun lue(): TallennettuLisenssi? = runCatching {
        // A missing file yields null without touching the parser.
        if (!tiedosto.isFile) return@runCatching null
        // jsonObject throws when the top level is not an object. runCatching turns that, and any
        // parse or I/O error, into null.
        TallennettuLisenssi.lue(Json.parseToJsonElement(tiedosto.readText()).jsonObject)
    }.getOrNull()

    @Synchronized
    override fun tallenna(lisenssi: TallennettuLisenssi?) {
        try {
            // Passing null clears the stored license by deleting the file.
            if (lisenssi == null) {
                tiedosto.delete()
                return
            }
            tiedosto.parentFile?.mkdirs()
            // The temporary file sits in the same directory so the move stays on one file system.
            val uusi = File(tiedosto.parentFile, "${tiedosto.name}.uusi")
            uusi.writeText(lisenssi.json().toString())
            // If the move fails, the catch below handles it and the previous file stays in place.
            Files.move(
                uusi.toPath(),
                tiedosto.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (e: Exception) {
            // Errors are only printed, so the caller gets no signal that saving failed.
            System.err.println("Lisenssi: tallennus epäonnistui: $e")
        }
    }
}
