/*
 * Returns the receiver modifier unchanged, so it adds nothing.
 */
@file:JvmName("Kuvakaappaus_desktopKt")

package com.jalvatro.figurenoter.sovellus

import androidx.compose.ui.Modifier

fun Modifier.testitunnisteetNäkyviin(): Modifier = this
