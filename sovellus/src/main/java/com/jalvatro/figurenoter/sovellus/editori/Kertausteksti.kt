/*
 * Each Kertauskohta picks the text of its menu entry through one of these constants.
 */
package com.jalvatro.figurenoter.sovellus.editori

/**
 * Kertausvalikon kohtien tekstien tunnisteet.
 */
enum class Kertausteksti {
  kertaaRivi,
  kertaaTahti,
  alkaaTästä,
  päättyyTähän,
  soitetaan,
  kerrat,
  maali,
  eiMaalia,
  maaliNumero,
  pura,
  puraKaikki,
  poista,
}
