/*
 * Turns raw asset metadata into preview display strings, returning null when a field has no usable
 * value so callers can omit it. Both date functions share the private formatter, which renders in
 * the system time zone and the given locale.
 */
package com.sysatra.feature.albums

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Formats metadata fields for the album add-photo full-screen preview.
 */
object AlbumAddPhotoPreviewFormat {
    fun takenAtDate(millis: Long, locale: Locale = Locale.getDefault()): String? =
        format(millis, locale, withTime = false)

    fun takenAtDateTime(millis: Long, locale: Locale = Locale.getDefault()): String? =
        format(millis, locale, withTime = true)

    fun coordinates(latitude: Double?, longitude: Double?): String? {
        if (latitude == null || longitude == null) return null
        // Locale.US keeps a dot as the decimal separator, so 48.85661234 prints as 48.85661.
        return String.format(Locale.US, "%.5f, %.5f", latitude, longitude)
    }

    fun dimensions(width: Int, height: Int): String? =
        if (width > 0 && height > 0) "$width \u00d7 $height" else null

    private fun format(millis: Long, locale: Locale, withTime: Boolean): String? {
        // Timestamps at or before the epoch are treated as unknown, so 0 yields null.
        if (millis <= 0L) return null
        val zoned = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
        val formatter = if (withTime) {
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.MEDIUM)
        } else {
            DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)
        }
        return formatter.withLocale(locale).format(zoned)
    }
}
