/*
 * Composes text into Unicode NFC with java.text.Normalizer.
 */
package com.jalvatro.figurenoter.tuonti

import java.text.Normalizer

internal fun nfc(teksti: String): String = Normalizer.normalize(teksti, Normalizer.Form.NFC)
