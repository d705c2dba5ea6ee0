/*
 * Desktop clipboard: wraps a lambda that fetches AWT's system clipboard.
 */
package com.jalvatro.figurenoter.sovellus.editori

import java.awt.Toolkit

fun järjestelmänLeikepöytä(): Leikepöytä =
    AwtLeikepöytä { Toolkit.getDefaultToolkit().systemClipboard }
