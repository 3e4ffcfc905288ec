package com.sysatra.feature.profile

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * A single thread timestamp in the user's locale, so it must be READABLE. The year is dropped only
 * when it is the current one, where it carries no information.
 *
 * `now` and `zone` are parameters because the current year is decided against them.
 *
 * Pure and Android-free (java.time + DateTimeFormatter).
 */
object FeedbackTranscriptTime {

    fun label(
        iso: String,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): String? {
        // Blank or unparseable input returns null rather than throwing.
        val instant = parse(iso) ?: return null
        val date = instant.atZone(zone)
        // Both years are taken in the same zone, so near New Year the result depends on zone.
        val sameYear = date.year == now.atZone(zone).year
        // Only Chinese gets its own pattern. Every other language uses this order, with month
        // names localized.
        val pattern = when (locale.language) {
            "zh" -> if (sameYear) "M月d日 HH:mm" else "yyyy年M月d日 HH:mm"
            else -> if (sameYear) "MMM d, h:mm a" else "MMM d, yyyy, h:mm a"
        }
        return DateTimeFormatter.ofPattern(pattern, locale).format(date)
    }

    // Accepts an ISO instant with a `Z` as well as one carrying an explicit offset.
    private fun parse(iso: String): Instant? {
        val trimmed = iso.trim()
        if (trimmed.isEmpty()) return null
        // OffsetDateTime is the fallback for offset forms that Instant.parse does not accept.
        return runCatching { Instant.parse(trimmed) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(trimmed).toInstant() }.getOrNull()
    }
}
