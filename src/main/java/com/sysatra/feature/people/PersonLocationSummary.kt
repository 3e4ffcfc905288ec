/*
 * Reduces a person's photos to a location summary: null when no photo has a place, Single for one
 * distinct place, otherwise Multiple.
 */
package com.sysatra.feature.people

object PersonLocationSummary {
    fun summarize(photos: List<PersonPhotoItem>): PersonLocationKind? {
        // Blank names are dropped and distinct keeps first-seen order, so Paris, Rome, Paris
        // yields Multiple("Paris", 2).
        val places = photos.mapNotNull { it.placeName?.takeIf { n -> n.isNotBlank() } }.distinct()
        if (places.isEmpty()) return null
        return if (places.size == 1) {
            PersonLocationKind.Single(places.first())
        } else {
            PersonLocationKind.Multiple(places.first(), places.size)
        }
    }
}
