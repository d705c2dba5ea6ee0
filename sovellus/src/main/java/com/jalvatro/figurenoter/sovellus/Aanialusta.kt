package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.aani.Aanivirhe
import com.jalvatro.figurenoter.aani.Äänitiedostonavaaja
import com.jalvatro.figurenoter.aani.Tallennin
import org.jetbrains.compose.resources.StringResource

/** Käyttöjärjestelmäkohtainen äänikerros. */
interface Äänialusta {
  /** Luo uuden tallentimen. */
  fun uusiTallennin(): Tallennin

  /** Äänitiedostojen avaaja. */
  val avaaja: Äänitiedostonavaaja

  /** Kuuntelee tiedoston lopetusta. */
  fun kuuntele(polku: String, loppui: () -> Unit): () -> Unit

  /**
   * Removes the audio file at polku using the platform's own file handling.
   */
  fun poista(polku: String)

  /** Palauttaa äänivirheeseen sopivan ohjeen, tai null. */
  fun ohje(virhe: Aanivirhe): StringResource?
}
