package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.jalvatro.figurenoter.aani.Tallennin

private class AaniTallennusDisposableEffectResult(
  private val tallennin: Tallennin,
  private val pysäytäSoitto: MutableState<(() -> Unit)?>,
  private val luovutettu: MutableState<Boolean>,
) : DisposableEffectResult {
  override fun dispose() {
    // Runs whether or not the recording was handed over. A null value means no stop action is set,
    // and the call is skipped.
    pysäytäSoitto.value?.invoke()
    // Jos tallennusikkuna sulkeutuu muutoin kuin luovutuksen kautta, ei
    // jätetä taustalle käynnissä olevaa tallennusta.
    if (!luovutettu.value) tallennin.hylkää()
  }
}
