/*
 * Builds the caption shown under a screenshot by joining an optional date and an optional pixel
 * size, leaving out whichever part is unknown.
 */
package com.sysatra.feature.timeline

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ScreenshotCleanMetaText {

    const val SEPARATOR = " · "

    const val DISTANT_PAST_MILLIS = Long.MIN_VALUE

    fun timeText(dateMillis: Long): String? {
        // ScreenshotCleanSource gives undated photos Long.MIN_VALUE, so they get no date here.
        if (dateMillis == DISTANT_PAST_MILLIS || dateMillis <= 0L) {
            return null
        }
        // A new formatter per call means no SimpleDateFormat instance is shared between callers.
        val formatter = SimpleDateFormat("yyyy/M/d", Locale.getDefault())
        return formatter.format(Date(dateMillis))
    }

    fun resolutionText(width: Int, height: Int): String? {
        if (width <= 0 || height <= 0) {
            return null
        }
        return "${width}×$height"
    }

    /**
     * With width 0 only the date remains, and with both parts missing the result is an empty
     * string.
     */
    fun combined(timeMillis: Long, width: Int, height: Int): String {
        val parts = listOfNotNull(
            timeText(timeMillis),
            resolutionText(width, height),
        )
        return parts.joinToString(SEPARATOR)
    }
}
