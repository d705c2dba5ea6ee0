package com.jalvatro.figurenoter.aani

/**
 * Yhden tahdin soinnut: [alku] tahdin alusta ja [puoliväli], jos sointu vaihtuu tahdin puolivälissä.
 *
 * @param epävarma tahdin iskujen keskimääräinen varmuus jäi epävarmuusrajan alle
 * @param kohotahti esilyönti
 */
data class Tahtisoinnut(
    val alku: Sointupohja?,
    val puoliväli: Sointupohja?,
    val epävarma: Boolean,
    val kohotahti: Boolean,
)
