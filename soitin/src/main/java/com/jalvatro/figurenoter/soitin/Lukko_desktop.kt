package com.jalvatro.figurenoter.soitin

/** Ajaa toiminnon lukon `lukko` monitorissa. */
inline fun <T> lukittuna(lukko: Any, toiminto: () -> T): T = synchronized(lukko, toiminto)
