package com.sysatra.feature.timeline

/** Synchronous count of the given photos that lie near a location. */
object TimelineSearchNearbyPhotoCountLoader {
    /**
     * Equals the size of searchNearby's result and runs on the calling thread.
     */
    fun countPhotos(records: List<TimelinePhoto>, latitude: Double, longitude: Double): Int =
        TimelineSearchEngine.searchNearby(latitude, longitude, records).records.size
}
