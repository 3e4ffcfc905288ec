/*
 * A place grouped under one id, holding its photos and an optional date; photoCount is the size of
 * that photo list.
 */
package com.sysatra.feature.profile

import com.sysatra.feature.timeline.TimelinePhoto

data class LibraryUnnamedPlace(
    val id: String,
    val photos: List<TimelinePhoto>,
    val dateTakenMillis: Long?,
) {
    val photoCount: Int get() = photos.size
}
