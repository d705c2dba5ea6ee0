package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.Composable

internal actual val nykyinenAlustalaji: Alustalaji = Alustalaji.työpöytä

/**
 * Null unless the property is set, as it is in a jpackage-built launcher.
 */
@Composable
internal actual fun rememberSovellusversio(): String? =
    System.getProperty("jpackage.app-version")

@Composable
internal actual fun rememberSovelluksenKäännös(): String? = null
