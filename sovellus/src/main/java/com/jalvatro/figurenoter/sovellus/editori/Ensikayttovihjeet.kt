package com.jalvatro.figurenoter.sovellus.editori

import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kappalelaji
import com.jalvatro.figurenoter.ydin.onIlmanSisältöä
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.chord_palette_hint
import lanrotix.sovellus.generated.resources.first_use_hint_click
import lanrotix.sovellus.generated.resources.first_use_hint_tap
import org.jetbrains.compose.resources.StringResource

/**
 * Ensikäyttö- ja kontekstivihjeet.
 *
 * Vihje näytetään vain soinnut-paneeliin: tyhjälle sointulehdelle ensikäyttövihje,
 * muuten sointupaletin vihje silloin kun paikkaa ei ole valittu.
 */
object Ensikäyttövihjeet {
  /**
   * kosketus defaults to kosketusnäyttö and can be passed explicitly to choose the touch or mouse
   * text.
   */
  fun paneeliin(
    kappale: Kappale,
    paneeli: Paneeli,
    valinta: Paikkavalinta?,
    kosketus: Boolean = kosketusnäyttö,
  ): StringResource? =
    when {
      // This check comes first so no other panel ever gets a hint.
      paneeli != Paneeli.soinnut -> null
      // This comes before the selection check, so an empty chord sheet always shows the first-use
      // hint, even with a place selected.
      kappale.laji == Kappalelaji.sointulehti && kappale.onIlmanSisältöä ->
        // Kosketusnäytölle ja hiirelle on eri vihjeteksti.
        if (kosketus) Res.string.first_use_hint_tap else Res.string.first_use_hint_click
      valinta == null -> Res.string.chord_palette_hint
      else -> null
    }
}
