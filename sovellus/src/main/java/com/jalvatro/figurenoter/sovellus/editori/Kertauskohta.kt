package com.jalvatro.figurenoter.sovellus.editori

import com.jalvatro.figurenoter.ydin.Kappale

/**
 * Yksi kertausvalikon kohta. [erotin] kertoo, erotetaanko kohta edellisistä.
 *
 * [muutos] kertoo mitä kappaleelle kohtaan koskemalla tapahtuu; null jos kohdalla
 * ei ole toimintoa.
 */
data class Kertauskohta(
    val teksti: Kertausteksti,
    val luku: Int? = null,
    val valittu: Boolean? = null,
    val erotin: Boolean = false,
    val muutos: ((Kappale) -> Kappale)? = null,
)
