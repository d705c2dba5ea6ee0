/*
 * Pitch-name colour lookups; getValue throws for a name without entry.
 */
package com.jalvatro.figurenoter.ydin

val Sävelnimi.väri: String get() = Värit.sävelvärit.getValue(this)
val Sävelnimi.tekstiväri: String get() = Värit.tekstivärit.getValue(this)
