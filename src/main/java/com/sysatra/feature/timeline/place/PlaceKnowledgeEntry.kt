/*
 * Decides whether a place entry shows: a saved recognition, a non-blank name, or both coordinates
 * are each enough.
 */
package com.sysatra.feature.timeline.place

internal object PlaceKnowledgeEntry {
    fun isVisible(
        placeName: String?,
        latitude: Double?,
        longitude: Double?,
        hasSavedRecognition: Boolean
    ): Boolean = hasSavedRecognition ||
        !placeName.isNullOrBlank() ||
        (latitude != null && longitude != null)
}
