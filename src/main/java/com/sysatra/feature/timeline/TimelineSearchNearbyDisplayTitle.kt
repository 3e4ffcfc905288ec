/*
 * Picks the trimmed preferred title, or the fallback when null or blank.
 */
package com.sysatra.feature.timeline

object TimelineSearchNearbyDisplayTitle {
    const val FALLBACK = "附近照片"

    fun resolve(preferred: String?, fallback: String = FALLBACK): String =
        preferred?.trim().orEmpty().ifEmpty { fallback }
}
