package com.jalvatro.figurenoter.sovellus.esitys

import androidx.compose.runtime.Composable

/**
 * Työpöydällä ei ole näytön sammutustarvetta.
 */
@Composable
fun PidäNäyttöHereillä(päällä: Boolean) = Unit
