package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.Composable

/** Työpöytäversio ei tee mitään. */
@Composable
fun Takaisin(käytössä: Boolean, toiminto: () -> Unit) {}
