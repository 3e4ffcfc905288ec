/*
 * Turns a duration in milliseconds into M:SS, or H:MM:SS from one hour up, rounded to the nearest
 * second; zero or negative input gives an empty string.
 */
package com.sysatra.feature.common

/** Shared M:SS / H:MM:SS formatting for video duration labels. */
object ShareVideoDurationFormatter {
    private const val secondsPerHour = 3600
    private const val secondsPerMinute = 60

    fun formatDurationMs(durationMs: Long): String {
        if (durationMs <= 0) return ""
        // Adding 500 rounds half up: 89,500 ms becomes 90 seconds, shown as 1:30.
        val totalSeconds = ((durationMs + 500) / 1000).toInt().coerceAtLeast(0)
        val hours = totalSeconds / secondsPerHour
        val minutes = (totalSeconds % secondsPerHour) / secondsPerMinute
        val seconds = totalSeconds % secondsPerMinute
        return if (hours > 0) {
            "%d:%02d:%02d".format(hours, minutes, seconds)
        } else {
            "%d:%02d".format(minutes, seconds)
        }
    }
}
