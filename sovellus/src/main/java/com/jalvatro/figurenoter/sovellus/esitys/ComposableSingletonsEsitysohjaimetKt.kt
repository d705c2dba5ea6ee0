/*
 * Holds composable lambdas as single shared values: a close icon and a skip-to-previous icon, each
 * with a content description read from a localized string resource at composition, and a lambda
 * that draws nothing.
 */
package com.jalvatro.figurenoter.sovellus.esitys

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.back_to_start
import lanrotix.sovellus.generated.resources.close_presentation
import org.jetbrains.compose.resources.stringResource

/**
 * Each value is created once, so every caller that passes it gets the same lambda instance.
 */
internal object ComposableSingletonsEsitysohjaimetKt {
  internal val closeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = stringResource(Res.string.close_presentation)
    )
  }

  internal val backToStartIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.SkipPrevious,
        contentDescription = stringResource(Res.string.back_to_start)
    )
  }

  internal val emptyContent: @Composable () -> Unit = {}
}
