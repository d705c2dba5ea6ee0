/*
 * Applies testitunnisteetNäkyviin to the modifier only while Kuvakaappaus.päällä is true;
 * otherwise returns it unchanged.
 */
@file:JvmName("KuvakaappausKt")

package com.jalvatro.figurenoter.sovellus

import androidx.compose.ui.Modifier

fun Modifier.kuvakaappaustunnisteet(): Modifier {
    if (Kuvakaappaus.päällä) return testitunnisteetNäkyviin()
    return this
}
