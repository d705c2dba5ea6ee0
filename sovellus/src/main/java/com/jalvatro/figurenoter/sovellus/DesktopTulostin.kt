/*
 * Prints or saves the PDF that tulostePdf builds for a request. tulosta loads it with PDFBox,
 * passes its pages to a PrinterJob titled by pyyntö.otsikko and prints only if the user confirms
 * the dialog. jaa asks for a save location with an AWT FileDialog and writes the PDF there.
 */
package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.sovellus.piirto.Nuottitekstit
import java.awt.FileDialog
import java.awt.Frame
import java.awt.print.PrinterJob
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.printing.PDFPageable

/**
 * Desktopin tulostus: ohut PrinterJob-/FileDialog-kääre [tulostePdf]:n
 * tuottamalle PDF:lle.
 */
internal class DesktopTulostin(
    private val tekstit: Nuottitekstit,
    private val tallennaPdf: String,
) : Tulostin {

    override fun tulosta(pyyntö: Tulostepyyntö) {
        // use {} sulkee ladatun dokumentin tulostuksen jälkeen.
        Loader.loadPDF(tulostePdf(pyyntö, tekstit)).use { dokumentti ->
            val työ = PrinterJob.getPrinterJob()
            työ.jobName = pyyntö.otsikko
            työ.setPageable(PDFPageable(dokumentti))
            if (työ.printDialog()) {
                työ.print()
            }
        }
    }

    override fun jaa(pyyntö: Tulostepyyntö) {
        val dialogi = FileDialog(null as Frame?, tallennaPdf, FileDialog.SAVE).apply {
            file = "${pyyntö.tiedostonimi}.pdf"
        }
        dialogi.isVisible = true // blokkaa kunnes käyttäjä valitsee tai perui
        val nimi = dialogi.file ?: return // peruutettu
        // Adds .pdf unless the chosen name already ends with it in any letter case, so "kappale"
        // becomes kappale.pdf and "Kappale.PDF" stays as it is.
        val tiedosto = File(dialogi.directory, if (nimi.endsWith(".pdf", ignoreCase = true)) nimi else "$nimi.pdf")
        tiedosto.writeBytes(tulostePdf(pyyntö, tekstit))
    }
}
