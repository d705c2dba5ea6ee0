/*
 * Formats instants as ISO-8601 UTC text and parses timestamps that carry an offset, returning null
 * instead of throwing on bad input.
 */
package com.jalvatro.figurenoter.lisenssi

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/** ISO-8601-aikaleimat. */
object Aikaleima {
    fun teksti(päivä: Instant): String =
        DateTimeFormatter.ISO_INSTANT.format(päivä)

    fun päivä(teksti: String): Instant? =
        runCatching { OffsetDateTime.parse(teksti).toInstant() }.getOrNull()
}
