/*
 * Enumerates the add-on features as plain constants, each carrying no properties or behaviour of
 * its own.
 */
package com.jalvatro.figurenoter.ydin

/**
 * Lisäosan ominaisuudet.
 */
enum class Lisäominaisuus {
    kertaukset,
    raidat,
    kohotahti,
    harvinaisetTahtilajit,
    sointujenPoikkeukset,
    rivijako,
    tahdinKatkaisu,
    harjoittelu,
    midinJakotila,
    soinnutÄänestä,
    tiedostotuonti,
    sointujenSijoittelu
}
