/*
 * Turns hex colour strings into opaque Compose colours and precomputes a background and a text
 * colour for each Sävelnimi, exposed as extension properties.
 */
@file:JvmName("PaperiKt")

package com.jalvatro.figurenoter.sovellus.piirto

import androidx.compose.ui.graphics.Color

import com.jalvatro.figurenoter.ydin.Sävelnimi
import com.jalvatro.figurenoter.ydin.tekstiväri
import com.jalvatro.figurenoter.ydin.väri

/**
 * Sävelten värit ydinosan heksamuodoista.
 */
fun heksaväri(heksa: String): Color =
    Color(0xFF000000L or heksa.removePrefix("#").toLong(16))

/**
 * Built from every entry, so getValue never misses.
 */
private val sävelvärit = Sävelnimi.entries.associateWith { heksaväri(it.väri) }
/**
 * ORing 0xFF000000 sets full alpha: "#111111" becomes 0xFF111111.
 */
private val tekstivärit = Sävelnimi.entries.associateWith { heksaväri(it.tekstiväri) }

/** Säveleen kuuluva taustaväri. */
val Sävelnimi.color: Color get() = sävelvärit.getValue(this)

/** Säveleen kuuluva tekstin väri. */
val Sävelnimi.tekstiColor: Color get() = tekstivärit.getValue(this)
