@file:JvmName("FeedbackTranscriptKt")

package com.sysatra.feature.profile

/**
 * The OS label for a thread, e.g. "Android 14"; a blank release gives just "Android".
 */
fun feedbackOsVersionLabel(release: String): String {
    // Surrounding whitespace is dropped, so " 14 " gives "Android 14".
    val trimmed = release.trim()
    return if (trimmed.isEmpty()) "Android" else "Android $trimmed"
}
