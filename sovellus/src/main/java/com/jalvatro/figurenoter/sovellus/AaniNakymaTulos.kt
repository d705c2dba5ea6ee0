/*
 * Runs chord analysis on a sample source from a coroutine, so that cancelling the coroutine stops
 * the analysis, and writes throttled progress into Compose state.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.MutableDoubleState

import com.jalvatro.figurenoter.aani.Näytelähde
import com.jalvatro.figurenoter.aani.Sointuanalyysi
import com.jalvatro.figurenoter.aani.Sointutunnistin

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

/** Analysoi olemassa oleva lähde. */
internal suspend fun analysoiTulos(
  lähde: () -> Näytelähde,
  iskut: List<Double>?,
  viive: Double,
  osuus: MutableDoubleState,
): Sointuanalyysi {
  // The context is captured once so that the stop-check lambda can read isActive directly on each
  // poll.
  val konteksti = currentCoroutineContext()
  // Edistymistä ei päivitetä jokaisesta ilmoituksesta, vaan vain noin
  // sadasosan välein ja lopussa.
  var näytetty = 0.0
  return Sointutunnistin.analysoi(
    lähde(),
    iskut,
    viive,
    { !konteksti.isActive },
    { osa ->
      if (osa - näytetty >= 0.01 || osa == 1.0) {
        // For example, reports at 0.004 and 0.009 are skipped and 0.012 is shown; 1.0 always
        // passes, so the shown progress ends at full.
        näytetty = osa
        osuus.doubleValue = osa
      }
    },
  )
}
