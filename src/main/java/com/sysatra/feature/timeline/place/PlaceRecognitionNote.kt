/*
 * Strips line breaks, then cuts notes to MAX_CHARACTERS; submitted trims surrounding whitespace
 * only after that cut.
 */
package com.sysatra.feature.timeline.place

object PlaceRecognitionNote {
    const val MAX_CHARACTERS = 20

    fun limited(raw: String): String = raw
        .replace("\n", "")
        .replace("\r", "")
        .take(MAX_CHARACTERS)

    fun submitted(raw: String): String = limited(raw).trim()
}
