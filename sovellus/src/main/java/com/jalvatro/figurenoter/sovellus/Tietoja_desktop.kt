/*
 * Desktop platform facts: the version comes from the jpackage launcher property (null when unset),
 * and the build is always null.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.Composable

internal val nykyinenAlustalaji: Alustalaji = Alustalaji.työpöytä

@Composable
internal fun rememberSovellusversio(): String? =
    System.getProperty("jpackage.app-version")

@Composable
internal fun rememberSovelluksenKäännös(): String? = null
