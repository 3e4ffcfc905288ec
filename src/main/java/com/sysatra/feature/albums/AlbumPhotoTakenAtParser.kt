/*
 * Turns ISO-8601 instant text into epoch milliseconds, giving null for blank or unparsable input
 * instead of throwing.
 */
package com.sysatra.feature.albums

import java.time.Instant

object AlbumPhotoTakenAtParser {
    fun toEpochMillis(raw: String?): Long? {
        if (raw.isNullOrBlank()) return null
        return runCatching { Instant.parse(raw.trim()).toEpochMilli() }.getOrNull()
    }

    /**
     * A missing or unparsable addedAt maps to 0, the epoch itself.
     */
    fun addedAtEpochMillis(addedAt: String?): Long = toEpochMillis(addedAt) ?: 0L
}
