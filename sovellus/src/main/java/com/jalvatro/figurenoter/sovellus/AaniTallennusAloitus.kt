package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.jalvatro.figurenoter.aani.Aanivirhe
import com.jalvatro.figurenoter.aani.Tallennin

/** Aloittaa tallennuksen ja päivittää näkymän tilaa — peruutukset näkyvät hiljaisina. */
internal suspend fun aloitaTallennus(
  tallennin: Tallennin,
  virhe: MutableState<Aanivirhe?>,
  päivitys: MutableIntState,
) {
  try {
    tallennin.aloita()
  } catch (v: Aanivirhe) {
    // Peruutusta ei näytetä virheenä.
    if (v != Aanivirhe.peruttu) virhe.value = v
  }
  // Bumped after success and after any Aanivirhe, cancellation included, so the view re-reads the
  // recorder. Other exceptions skip it.
  päivitys.intValue++
}
