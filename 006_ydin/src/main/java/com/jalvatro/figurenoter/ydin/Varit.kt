package com.jalvatro.figurenoter.ydin

/**
 * getValue throws if a pitch name has no entry in the table.
 */
val Sue4velnimi.väri: String get() = Vue4rit.sävelvärit.getValue(this)
val Sue4velnimi.tekstiväri: String get() = Vue4rit.tekstivärit.getValue(this)
