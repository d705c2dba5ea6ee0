/*
 * Copies text to and from the AWT system clipboard under a flavor derived from a type name, and
 * falls back to an in-memory clipboard when the system one throws. A flag records where the last
 * write went, so reads return from the same store that was last written.
 */
package com.jalvatro.figurenoter.sovellus.editori

import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

/**
 * Järjestelmän leikepöytä AWT:n kautta. Jos järjestelmän leikepöytä ei ole käytettävissä,
 * käytetään muistissa olevaa leikepöytää varalla.
 */
class AwtLeikepöytä(
    private val järjestelmä: () -> Clipboard,
) : Leikepöytä {

    private val varalla = Muistileikepöytä()

    // Tosi, jos viimeisin kirjoitus meni muistileikepöydälle; silloin myös luetaan sieltä.
    private var varallaViimeksi = false

    /**
     * The MIME type is built from the type name with String as its representation class, so
     * "nuotit" gives application/x-nuotit; text written under one type is not available as any
     * other type, so reading it under another type returns null.
     */
    private fun maku(tyyppi: String) =
        DataFlavor("application/x-$tyyppi;class=java.lang.String", tyyppi)

    override fun kirjoita(tyyppi: String, teksti: String) {
        // A successful system write clears the flag, so later reads go back to the system
        // clipboard.
        varallaViimeksi = try {
            järjestelmä().setContents(Siirto(maku(tyyppi), teksti), null)
            false
        } catch (e: Exception) {
            varalla.kirjoita(tyyppi, teksti)
            true
        }
    }

    override fun lue(tyyppi: String): String? {
        if (varallaViimeksi) return varalla.lue(tyyppi)
        return try {
            val leikepöytä = järjestelmä()
            val maku = maku(tyyppi)
            // The as? cast yields null instead of throwing when the data is not a String.
            if (leikepöytä.isDataFlavorAvailable(maku)) leikepöytä.getData(maku) as? String else null
        } catch (e: Exception) {
            // Järjestelmän leikepöytä ei vastannut, joten luetaan varalta.
            varalla.lue(tyyppi)
        }
    }

    private class Siirto(private val maku: DataFlavor, private val teksti: String) :
        Transferable {
        override fun getTransferDataFlavors() = arrayOf(maku)
        override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == maku
        override fun getTransferData(flavor: DataFlavor): Any {
            // Only the single flavor this object was built with is served.
            if (flavor != maku) throw UnsupportedFlavorException(flavor)
            return teksti
        }
    }
}
