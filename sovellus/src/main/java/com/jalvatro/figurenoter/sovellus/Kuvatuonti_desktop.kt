/*
 * Provides desktop image import. A native AWT file dialog, filtered to the extensions in päätteet,
 * reads the chosen file into a Kuvatiedosto. PDFs are rasterized page by page into PNG bytes. Only
 * the file source is offered, and the gallery and scan sources are null. Text recognition uses
 * Windows OCR on Windows, and elsewhere a recognizer that always throws Syötevirhe.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import org.jetbrains.compose.resources.stringResource

import com.jalvatro.figurenoter.tuonti.Tekstintunnistin
import com.jalvatro.figurenoter.ydin.Syötevirhe

import java.awt.FileDialog
import java.awt.Frame
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FilenameFilter

import javax.imageio.ImageIO

import kotlin.math.max

import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.open

import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer

/** Tuetut tiedostopäätteet ja niiden muototunnukset. */
private val päätteet = mapOf(
    "jpg" to "image/jpeg",
    "jpeg" to "image/jpeg",
    "png" to "image/png",
    "pdf" to "application/pdf",
    "heic" to "image/heic",
    "webp" to "image/webp",
)

/** Tekstintunnistin alustalle: Windowsissa Windows OCR, muilla alustoilla virhe. */
internal val tekstintunnistin: Tekstintunnistin =
    if (WindowsOcr.onWindows) WindowsOcr else
        Tekstintunnistin { _, _ -> throw Syötevirhe("Tekstintunnistusta ei ole vielä tällä alustalla.") }

/** Työpöydän kuvalähteet: valitsin-ikkuna natiivilla tiedostovalitsimella. */
@Composable
fun rememberKuvalähteet(
    valittu: (Kuvatiedosto) -> Unit,
    virhe: (Syötevirhe) -> Unit,
): Kuvalähteet {
    val otsikko = stringResource(Res.string.open)
    val nykyinenValittu = rememberUpdatedState(valittu)
    val nykyinenVirhe = rememberUpdatedState(virhe)
    // Rebuilt only when the title changes. The callbacks are read through the updated-state
    // holders, so the remembered lambda still calls the newest ones.
    val avaaTiedostot: () -> Unit = remember(otsikko, nykyinenValittu, nykyinenVirhe) {
        avaaTiedostot@{
            val dialogi = FileDialog(null as Frame?, otsikko, FileDialog.LOAD)
            // Matches the lowercased text after the last dot. For example, "Scan.PDF" gives "pdf"
            // and passes, while a name without a dot gives "" and is hidden.
            dialogi.filenameFilter =
                FilenameFilter { _, nimi -> nimi.substringAfterLast('.', "").lowercase() in päätteet }
            // Showing the dialog blocks until it closes. On cancel, file is null and neither
            // callback runs.
            dialogi.isVisible = true
            val nimi = dialogi.file ?: return@avaaTiedostot
            try {
                val tiedosto = File(dialogi.directory, nimi)
                // An extension outside the map falls back to image/jpeg.
                val muoto = päätteet[tiedosto.extension.lowercase()] ?: "image/jpeg"
                nykyinenValittu.value(
                    Kuvatiedosto(
                        nimi = tiedosto.name,
                        mimeTyyppi = muoto,
                        tavut = tiedosto.readBytes(),
                    ),
                )
            } catch (e: Exception) {
                // Any failure inside the try, including one thrown by the selection callback,
                // becomes this generic error.
                nykyinenVirhe.value(Syötevirhe("Tiedostoa ei voitu lukea."))
            }
        }
    }
    return Kuvalähteet(
        kuvista = null,
        tiedostosta = avaaTiedostot,
        skannaa = null,
    )
}

/**
 * Kuvasivut: kuva itsenään, PDF renderöidään PNG-sivuiksi 2000 px leveinä.
 * Epäonnistunut PDF antaa tyhjän listan.
 */
internal fun kuvasivut(tiedosto: Kuvatiedosto): List<ByteArray> {
    if (!tiedosto.onPdf) return listOf(tiedosto.tavut)
    return try {
        Loader.loadPDF(tiedosto.tavut).use { dokumentti ->
            val renderöijä = PDFRenderer(dokumentti)
            (0 until Kuvasivut.renderöitävät(dokumentti.numberOfPages)).map { sivu ->
                val leveys = dokumentti.getPage(sivu).mediaBox.width
                // Scale maps the page width in points to 2000 px. For example, A4 at 595 pt gives
                // about 3.36. The max guards against a zero width.
                val skaala = 2000f / max(1f, leveys)
                val kuva = renderöijä.renderImage(sivu, skaala, ImageType.RGB)
                ByteArrayOutputStream().use { ulos ->
                    ImageIO.write(kuva, "png", ulos)
                    ulos.toByteArray()
                }
            }
        }
    } catch (e: Exception) {
        // Load or render failures yield no pages rather than an exception.
        emptyList()
    }
}
