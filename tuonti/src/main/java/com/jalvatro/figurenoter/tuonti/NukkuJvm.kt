/*
 * Blocks the calling thread, truncating the duration to whole milliseconds.
 */
package com.jalvatro.figurenoter.tuonti

import kotlin.time.Duration

internal fun nuku(aika: Duration) = Thread.sleep(aika.inWholeMilliseconds)
