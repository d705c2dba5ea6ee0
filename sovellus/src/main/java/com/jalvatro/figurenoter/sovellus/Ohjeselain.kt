package com.jalvatro.figurenoter.sovellus

import java.awt.Desktop
import java.net.URI

/**
 * Ohjeen avaaminen selaimeen.
 */
object Ohjeselain {

    /** Avaa annetun osoitteen; oletuksena järjestelmän selaimessa. Vaihdettavissa. */
    var avaa: (URI) -> Unit = { uri -> Desktop.getDesktop().browse(uri) }
}
