package com.sysatra.feature.common

import kotlin.math.abs

object CaptureDateResolver {

    /**
     * MediaStore epoch-seconds vs millis heuristic.
     * Values above this are treated as millis; smaller values are treated as epoch seconds.
     */
    private const val ALREADY_MILLIS_THRESHOLD = 10_000_000_000L

    fun resolveMillis(
        mediaStoreDateTakenMillis: Long,
        mediaStoreDateAddedSeconds: Long,
        exifDateTakenMillis: Long?,
    ): Long {
        val exifValid = exifDateTakenMillis?.takeIf { it > 0L }
        val mediaStoreValid = mediaStoreDateTakenMillis.takeIf { it > 0L }
        // When EXIF is present it is returned whether or not this check passes; without EXIF, a
        // positive MediaStore value is used, otherwise 0.
        if (exifValid != null && isLikelyInsertTimestamp(mediaStoreDateTakenMillis, mediaStoreDateAddedSeconds)) {
            return exifValid
        }
        return exifValid
            ?: mediaStoreValid
            ?: 0L
    }

    /**
     * True when MediaStore `date_taken` looks like a scan/insert default (≈ `date_added`),
     * not a real capture time. EXIF (when available) should win in that case.
     */
    fun isLikelyInsertTimestamp(dateTakenMillis: Long, dateAddedSeconds: Long): Boolean {
        if (dateTakenMillis <= 0L) return true
        if (dateAddedSeconds <= 0L) return false
        // Milliseconds are truncated to seconds before comparing. For example, 1_700_000_001_900
        // ms becomes 1_700_000_001 s, and against 1_700_000_003 s the gap is 2, so the result is
        // true.
        return abs(dateTakenMillis / 1_000L - dateAddedSeconds) <= 2L
    }

    /**
     * Prefers EXIF when it diverges from MediaStore by more than a minute.
     */
    fun preferExifIfDiverged(mediaStoreDateTakenMillis: Long, exifDateTakenMillis: Long?): Long {
        val exif = exifDateTakenMillis?.takeIf { it > 0L }
        val mediaStore = mediaStoreDateTakenMillis.takeIf { it > 0L }
        // For example, EXIF 90_000 ms away from MediaStore returns EXIF. At exactly 60_000 ms the
        // result is still EXIF, via the fallback below.
        if (exif != null && mediaStore != null && abs(exif - mediaStore) > 60_000L) return exif
        return exif ?: mediaStore ?: 0L
    }

    fun addedEpochSeconds(dateAddedRaw: Long): Long =
        when {
            dateAddedRaw <= 0L -> 0L
            // 10_000_000_000 seconds is centuries past 1970, so larger raw values are taken as
            // millis and divided down.
            dateAddedRaw > ALREADY_MILLIS_THRESHOLD -> dateAddedRaw / 1000L
            else -> dateAddedRaw
        }

    /**
     * A missing date_taken falls back to date_added, so items without a capture time still get a
     * sort position.
     */
    fun timelineSortMillis(mediaStoreDateTakenMillis: Long, mediaStoreDateAddedSeconds: Long): Long =
        mediaStoreDateTakenMillis.takeIf { it > 0L } ?: addedEpochMillis(mediaStoreDateAddedSeconds)

    fun addedEpochMillis(dateAddedSeconds: Long): Long = when {
        dateAddedSeconds <= 0L -> 0L
        // Values already in millis pass through unchanged. Seconds are scaled, so 1_700_000_000
        // becomes 1_700_000_000_000.
        dateAddedSeconds > ALREADY_MILLIS_THRESHOLD -> dateAddedSeconds
        else -> dateAddedSeconds * 1000L
    }

}
