/*
 * Keeps the first four refs in order and counts the rest, so six refs give four sampled and two
 * left out.
 */
package com.sysatra.feature.socialpublish.memoir.domain

// Caps per-row collage photos.
object TimelinePosterPhotoPlanner {
    val maxPhotosPerRow: Int get() = 4

    fun plan(photoRefs: List<String>): TimelinePosterRowPhotoPlan {
        val sampled = photoRefs.take(maxPhotosPerRow)
        return TimelinePosterRowPhotoPlan(sampled, maxOf(0, photoRefs.size - sampled.size))
    }
}
