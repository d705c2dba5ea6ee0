package com.jalvatro.figurenoter.soitin

/** Ajaa toiminnon lukon `lukko` monitorissa. */
actual inline fun <T> lukittuna(lukko: Any, toiminto: () -> T): T = synchronized(lukko, toiminto)
