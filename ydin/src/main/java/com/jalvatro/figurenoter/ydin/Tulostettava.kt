package com.jalvatro.figurenoter.ydin

import kotlin.text.CharCategory

/**
 * Tekijärivi: säveltäjä ja sanoittaja yhdistettynä yhdeksi riviksi, tai null, jos
 * kumpaakaan ei ole. Reunoilta poistetaan vain sarkaimet ja välilyöntimerkit.
 */
val Kappale.tekijärivi: String? get() {
    // Only tabs and space separators are trimmed; newlines stay. Null and blank names both count
    // as empty.
    val säveltäjä = (tekijä ?: "").trim { it == '\t' || it.category == CharCategory.SPACE_SEPARATOR }
    val sanoittaja = (sanoittaja ?: "").trim { it == '\t' || it.category == CharCategory.SPACE_SEPARATOR }
    return when {
        säveltäjä.isEmpty() && sanoittaja.isEmpty() -> null
        sanoittaja.isEmpty() -> säveltäjä
        // Only the lyricist gets a prefix; a lone composer is shown bare.
        säveltäjä.isEmpty() -> "San. $sanoittaja"
        säveltäjä == sanoittaja -> säveltäjä // sama nimi sävelsi ja sanoitti
        else -> "Säv. $säveltäjä · San. $sanoittaja"
    }
}

/**
 * Sanaton kopio kappaleesta: tapahtumien tavut poistetaan ja kappaleen sanalista
 * tyhjennetään.
 */
val Kappale.ilmanSanoja: Kappale get() = copy(
    tahdit = tahdit.map { tahti ->
        tahti.copy(tapahtumat = tahti.tapahtumat.map { it.tavulla(null, false) })
    },
    lisäsäkeistöt = emptyList()
)
