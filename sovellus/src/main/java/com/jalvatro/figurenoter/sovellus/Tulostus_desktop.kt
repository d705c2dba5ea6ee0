/*
 * Turns a print request into a PDF. Tuloste.sivut lays out the pages, sivukuva rasterises each
 * page to a PNG, and each PNG is stretched over its own A4 page in a PDFBox document, which is
 * then saved to bytes. sivukuva draws with a Compose CanvasDrawScope onto a Skia raster surface
 * that is scaled from points to pixels. rememberTulostin keeps one DesktopTulostin per set of
 * texts and localized save label.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.asComposeCanvas
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.jalvatro.figurenoter.sovellus.piirto.Nuottitekstit
import com.jalvatro.figurenoter.sovellus.piirto.Nuottityyli
import com.jalvatro.figurenoter.sovellus.piirto.Tuloste
import com.jalvatro.figurenoter.sovellus.piirto.Tulostesivu
import com.jalvatro.figurenoter.sovellus.piirto.Tulostetekstit
import com.jalvatro.figurenoter.sovellus.piirto.a4Koko
import com.jalvatro.figurenoter.sovellus.piirto.piirräTulostesivu
import java.io.ByteArrayOutputStream
import kotlin.math.ceil
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.save_pdf
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Surface

/** Tulostetun nuottisivun tarkkuus (DPI). */
private const val tulosteenDpi = 300f

fun tulostePdf(pyyntö: Tulostepyyntö, tekstit: Nuottitekstit): ByteArray {
    val sivut = Tuloste.sivut(
        kappale = pyyntö.kappale, näkymä = pyyntö.näkymä, koskettimistoOpaste = pyyntö.koskettimistoOpaste,
        tekstit = tekstit, raidat = pyyntö.raidat, tahtejaRivilla = pyyntö.tahtejaRivilla,
        tasaisetRivit = pyyntö.tasaisetRivit,
    )
    PDDocument().use { dokumentti ->
        dokumentti.documentInformation.title = pyyntö.otsikko
        dokumentti.documentInformation.creator = "Figurenoter"
        // Pages are turned into images in layout order, and the image names count from 1.
        sivut.forEachIndexed { i, sivu ->
            val kuva = PDImageXObject.createFromByteArray(
                dokumentti, sivukuva(sivu, tekstit, pyyntö.sanasto, tyyli = pyyntö.nuottityyli), "sivu${i + 1}.png",
            )
            // A4 pisteinä (1/72 tuumaa)
            val sivupohja = PDPage(PDRectangle(a4Koko.width, a4Koko.height))
            dokumentti.addPage(sivupohja)
            PDPageContentStream(dokumentti, sivupohja).use {
                // The image fills the whole media box from the origin, so each PDF page holds only
                // a raster picture with no selectable text.
                it.drawImage(kuva, 0f, 0f, sivupohja.mediaBox.width, sivupohja.mediaBox.height)
            }
        }
        val tavut = ByteArrayOutputStream()
        dokumentti.save(tavut)
        // Returning inside use still closes the document, but only after its bytes have been
        // copied out.
        return tavut.toByteArray()
    }
}

/** Piirtää yhden A4-sivun PNG-kuvaksi [dpi]-tarkkuudella. */
fun sivukuva(
    sivu: Tulostesivu, tekstit: Nuottitekstit, sanasto: Tulostetekstit, dpi: Float = tulosteenDpi,
    tyyli: Nuottityyli = Nuottityyli.vapaa,
): ByteArray {
    // Each point becomes dpi/72 pixels, so the default 300 dpi gives about 4.17 pixels per point.
    val kerroin = dpi / 72f
    // Rounding up keeps any fractional pixel, so the scaled page is not cropped.
    val pinta = Surface.makeRasterN32Premul(
        ceil(a4Koko.width * kerroin).toInt(), ceil(a4Koko.height * kerroin).toInt(),
    )
    pinta.use {
        val pohja = pinta.canvas
        pohja.clear(0xFFFFFFFF.toInt()) // pinta on aluksi läpinäkyvä, tausta valkoiseksi
        // After scaling, the drawing code works in points, and with Density(1f) one dp equals one
        // point.
        pohja.scale(kerroin, kerroin)
        CanvasDrawScope().draw(
            Density(1f), LayoutDirection.Ltr, pohja.asComposeCanvas(), a4Koko,
        ) { piirräTulostesivu(sivu, tekstit, sanasto, tyyli) }
        val kuva = pinta.makeImageSnapshot()
        // A null result from encoding is raised as an error rather than returning an empty page.
        return kuva.encodeToData(EncodedImageFormat.PNG)?.bytes
            ?: error("Sivun kuva epäonnistui")
    }
}

@Composable
fun rememberTulostin(tekstit: Nuottitekstit): Tulostin {
    val tallennaPdf = stringResource(Res.string.save_pdf)
    // The printer is rebuilt only when the texts or the localized label change.
    return remember(tekstit, tallennaPdf) {
        DesktopTulostin(tekstit, tallennaPdf)
    }
}
