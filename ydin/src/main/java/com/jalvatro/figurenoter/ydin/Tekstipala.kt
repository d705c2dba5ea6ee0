package com.jalvatro.figurenoter.ydin

/**
 * Yhden tekstikappaleen sijoittelutulos.
 *
 * @param tapahtuma Tekstin kantava tapahtuma.
 * @param alku Kappaleen alkuindeksi tapahtuman tekstissä.
 * @param teksti Sijoitettava kappale.
 * @param rivi Rivin indeksi.
 * @param x Kappaleen vasen reuna.
 * @param leveys Kappaleen leveys.
 */
data class Tekstipala(
    val tapahtuma: Int,
    val alku: Int,
    val teksti: String,
    val rivi: Int,
    val x: Double,
    val leveys: Double,
)
