package com.jalvatro.figurenoter.sovellus

import java.io.File

/**
 * Kirjaston tiedostohallinta (java.io):
 *  - [kirjastonHakemisto] luo juurihakemiston (~/Documents/Figurenoter/) ja palauttaa polun
 *  - [kirjoita] on atominen: ensin väliaikaistiedostoon, sitten renameTo, fallback delete+rename
 *  - [listaa] palauttaa hakemiston tiedostot piilotiedostoja lukuun ottamatta
 */
object Tiedostot {

    /** Luo kirjastohakemiston ja palauttaa sen absoluuttisen polun. */
    fun kirjastonHakemisto(): String {
        val hakemisto = kirjastonJuuri()
        // The result is ignored, so an already existing directory is not an error.
        hakemisto.mkdirs()
        return hakemisto.absolutePath
    }

    /** Lukee koko tekstinä. @throws java.io.IOException jos tiedostoa ei ole tai lukeminen epäonnistuu. */
    fun lue(polku: String): String = File(polku).readText()

    /**
     * Kirjoittaa atomisesti: ensin väliaikaiseen tiedostoon samaan hakemistoon ja sitten nimeää sen kohteeksi.
     * Jos nimenvaihto ei onnistu, poistaa kohteen ja yrittää uudelleen.
     */
    fun kirjoita(polku: String, teksti: String) {
        val kohde = File(polku)
        kohde.parentFile?.mkdirs()
        // The temporary file sits beside the target so the rename stays on one file system. Its
        // leading dot keeps listaa from returning it.
        val väli = File(kohde.parentFile, ".${kohde.name}.tmp")
        väli.writeText(teksti)
        // renameTo reports failure by returning false, for example where an existing target cannot
        // be replaced.
        if (!väli.renameTo(kohde)) {
            kohde.delete()
            // If the second rename also fails, this throws IllegalStateException.
            check(väli.renameTo(kohde)) { "Tallennus epäonnistui: $polku" }
        }
    }

    /** Hakemiston tavalliset tiedostot, pisteellä alkavia piilotiedostoja lukuun ottamatta. */
    fun listaa(hakemisto: String): List<Tiedostotieto> =
        File(hakemisto).listFiles().orEmpty()
            .filter { it.isFile && !it.name.startsWith(".") }
            .map { Tiedostotieto(it.absolutePath, it.name, it.lastModified()) }

    /**
     * A missing file is not an error, because the result of delete is ignored.
     */
    fun poista(polku: String) {
        File(polku).delete()
    }

    fun onOlemassa(polku: String): Boolean = File(polku).exists()
}
