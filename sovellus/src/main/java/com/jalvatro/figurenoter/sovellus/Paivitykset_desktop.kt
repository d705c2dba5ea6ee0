package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jalvatro.figurenoter.sovellus.paivitys.Päivittäjä

/**
 * Päivitysten tarkistustoiminto, tai null jos päivittäjä ei ole käytössä.
 */
@Composable
fun rememberPäivitystentarkistus(): (() -> Unit)? =
    if (Päivittäjä.käytössä) remember { { Päivittäjä.tarkista() } } else null
