package com.jalvatro.figurenoter.ydin

import java.text.Normalizer

/**
 * Muuntaa merkkijonon NFC-muotoon.
 */
fun nfc(teksti: String): String = Normalizer.normalize(teksti, Normalizer.Form.NFC)
