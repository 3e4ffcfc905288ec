/*
 * Models a serializable event that groups photo and video refs within a time range, with optional
 * city and country. Video and still counts come from the optional per-ref media map, which
 * equality ignores. The companion picks a thumbnail ref from a list of candidates.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import kotlinx.serialization.Serializable

/**
 * A group of photos. [startDateMillis]/[endDateMillis] give the event's time range.
 */
@Serializable
data class MemoryEvent(
    val id: String,
    val startDateMillis: Long,
    val endDateMillis: Long,
    val photoRefs: List<String>,
    val representativePhotoRef: String,
    /** Key identifying the event's city. */
    val cityKey: String?,
    /** Display name of the event's city. */
    val cityName: String?,
    val countryKey: String? = null,
    val countryName: String? = null,
    val mediaByRef: Map<String, TimelineRefMedia>? = null,
    val mealRefs: List<String>? = null,
) {
    val videoCount: Int get() {
        val map = mediaByRef ?: return 0
        // A ref missing from the map counts as a still, so with refs a and b where only b is
        // marked as video, the result is 1.
        return photoRefs.count { map[it]?.isVideo == true }
    }
    /**
     * With no media map, videoCount is 0, so every ref counts as a photo.
     */
    val photoCount: Int get() = photoRefs.size - videoCount

    // mediaByRef is left out of equality; a null mealRefs counts as an empty list.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MemoryEvent) return false
        return id == other.id &&
            startDateMillis == other.startDateMillis &&
            endDateMillis == other.endDateMillis &&
            photoRefs == other.photoRefs &&
            representativePhotoRef == other.representativePhotoRef &&
            cityKey == other.cityKey &&
            cityName == other.cityName &&
            countryKey == other.countryKey &&
            countryName == other.countryName &&
            (mealRefs ?: emptyList<String>()) == (other.mealRefs ?: emptyList<String>())
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + startDateMillis.hashCode()
        result = 31 * result + endDateMillis.hashCode()
        result = 31 * result + photoRefs.hashCode()
        result = 31 * result + representativePhotoRef.hashCode()
        result = 31 * result + (cityKey?.hashCode() ?: 0)
        result = 31 * result + (cityName?.hashCode() ?: 0)
        result = 31 * result + (countryKey?.hashCode() ?: 0)
        result = 31 * result + (countryName?.hashCode() ?: 0)
        // This mirrors equals field for field, so events that compare equal always get the same
        // hash.
        result = 31 * result + (mealRefs ?: emptyList()).hashCode()
        return result
    }

    companion object {
        /** Prefers a still (not a video, not a meal close-up) as an event's thumbnail/title photo. */
        fun representativePhotoRef(
            among: List<String>,
            mediaByRef: Map<String, TimelineRefMedia>?,
            mealRefs: Set<String> = emptySet(),
        ): String {
            // Without a media map, every candidate counts as a still.
            val stills = among.filter { mediaByRef?.get(it)?.isVideo != true }
            // An empty among throws NoSuchElementException; if every candidate is a video, the
            // first video is used.
            if (stills.isEmpty()) return among.first()
            // Meal refs are skipped only while another still exists: stills [m, s] with m a meal
            // give s, while [m] alone gives m.
            return stills.firstOrNull { it !in mealRefs } ?: stills.first()
        }
    }
}
