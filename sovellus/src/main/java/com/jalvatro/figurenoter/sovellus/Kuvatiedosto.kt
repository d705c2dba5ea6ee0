/*
 * Holds a file's name, MIME type and bytes. onPdf needs the exact type "application/pdf".
 */
package com.jalvatro.figurenoter.sovellus

class Kuvatiedosto(val nimi: String, val mimeTyyppi: String, val tavut: ByteArray) {
    val onPdf: Boolean get() = mimeTyyppi == "application/pdf"
}
