/*
 * Compose disposal hook for the audio view: when the effect leaves composition, it cancels any
 * running analysis job and deletes the current recording through the platform.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

internal class AaniNakymaDisposableEffectResult(
  private val työ: MutableState<Job?>,
  private val tallenteenPolku: MutableState<String?>,
  private val alusta: Äänialusta,
) : DisposableEffectResult {
  // Näkymän poistuessa kesken oleva analyysi keskeytetään ja tallenne
  // poistetaan.
  override fun dispose() {
    työ.value?.cancel()
    // If the path is null, nothing was recorded and no deletion is attempted.
    tallenteenPolku.value?.let(alusta::poista)
  }
}
