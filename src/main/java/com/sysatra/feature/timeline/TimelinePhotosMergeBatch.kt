/*
 * Pairs a list of photos with the debounce delay, in milliseconds, that goes with that batch.
 */
package com.sysatra.feature.timeline

internal data class TimelinePhotosMergeBatch(
    val photos: List<TimelinePhoto>,
    val debounceMs: Long,
)
