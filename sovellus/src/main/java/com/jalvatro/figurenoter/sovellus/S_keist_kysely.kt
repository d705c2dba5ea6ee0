/*
 * Applies the user's choice for extra verses read from an image to a Kappale. käytä either merges
 * the verses under the existing notes and adds an AI-sourced uncertainty naming their numbers,
 * appends them as numbered text lines, or returns the piece unchanged.
 */
package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.tuonti.Säkeistöt
import com.jalvatro.figurenoter.ydin.Epävarmuus
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.lisääSäkeistötSamoillaNuoteilla

/**
 * Kysymys siitä, miten kuvasta luetut lisäsäkeistöt liitetään kappaleeseen.
 */
internal class Säkeistökysely(
    val kappale: Kappale,
    val säkeistöt: List<Säkeistöt.Säkeistö>,
    val siivoa: () -> Unit,
) {
    fun käytä(valinta: Säkeistövalinta): Kappale = when (valinta) {
        Säkeistövalinta.samoillaNuoteilla -> {
            val (uusi, huomautukset) = kappale.lisääSäkeistötSamoillaNuoteilla(
                säkeistöt.map { it.numero to it.teksti },
            )
            // Example: verses numbered 2 and 3 give "2, 3" in the uncertainty message.
            val numerot = säkeistöt.joinToString(", ") { it.numero.toString() }
            uusi.copy(
                epävarmuudet = uusi.epävarmuudet + huomautukset + Epävarmuus(
                    null,
                    "Säkeistöt $numerot luettiin kuvasta ja tavutettiin " +
                        "automaattisesti. Tarkista sanat ja tavutus.",
                    Epävarmuus.Lähde.ai,
                ),
            )
        }
        // Example: verse 2 with text "Abc" is appended as "2. Abc", with no link to the notes.
        Säkeistövalinta.tekstinä -> kappale.copy(
            lisäsäkeistöt = kappale.lisäsäkeistöt + säkeistöt.map { "${it.numero}. ${it.teksti}" },
        )
        Säkeistövalinta.vainEnsimmäinen -> kappale
    }
}
