/*
 * Merges separately loaded image and video lists into one list ordered newest first by taken time,
 * then by id, and can cut it to a limit.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.model.MediaPhotoItem

internal object TimelineMediaHeadMerge {
    fun mergeSorted(
        images: List<MediaPhotoItem>,
        videos: List<MediaPhotoItem>,
    ): List<MediaPhotoItem> {
        // With one side empty, the other list is returned without re-sorting, so its incoming
        // order is kept.
        if (videos.isEmpty()) return images
        if (images.isEmpty()) return videos
        return (images + videos)
            .sortedWith(
                compareByDescending<MediaPhotoItem> { it.dateTakenMillis }
                    .thenByDescending { it.id },
            )
    }

    fun takeNewest(
        images: List<MediaPhotoItem>,
        videos: List<MediaPhotoItem>,
        limit: Int,
    ): List<MediaPhotoItem> {
        // Negative limits stop here, since take throws on a negative count.
        if (limit <= 0) return emptyList()
        return mergeSorted(images, videos).take(limit)
    }
}
