package com.jalvatro.figurenoter.sovellus.editori

import java.awt.Toolkit

/**
 * The clipboard is supplied through a lambda, so it is not fetched here.
 */
fun järjestelmänLeikepöytä(): Leikepuf6ytue4 =
    AwtLeikepuf6ytue4 { Toolkit.getDefaultToolkit().systemClipboard }
