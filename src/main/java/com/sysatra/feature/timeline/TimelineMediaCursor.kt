/*
 * Builds keyset paging positions for the timeline from either MediaPhotoItem or TimelinePhoto by
 * copying taken time, id and added time. The fromOldestAdded helpers pick the item that sorts
 * lowest by keysetAddedSeconds and then by id. Some of them first keep only images or only videos.
 * They return null when nothing is left. keysetAddedSeconds gives one comparable seconds value
 * even when the added time is missing.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.model.MediaPhotoItem

/** Keyset cursor for timeline paging. */
data class TimelineMediaCursor(
    val dateTakenMillis: Long,
    val mediaId: Long,
    /** date_added in epoch seconds (0 when unknown). */
    val dateAddedEpochSeconds: Long = 0L,
) {
    companion object {
        fun from(item: MediaPhotoItem): TimelineMediaCursor =
            TimelineMediaCursor(
                dateTakenMillis = item.dateTakenMillis,
                mediaId = item.id,
                dateAddedEpochSeconds = item.dateAddedEpochSeconds,
            )

        fun from(photo: TimelinePhoto): TimelineMediaCursor =
            TimelineMediaCursor(
                dateTakenMillis = photo.dateTakenMillis,
                mediaId = photo.id,
                dateAddedEpochSeconds = photo.dateAddedEpochSeconds,
            )

        /** Cursor of the item with the oldest keyset added time, ties broken by id; null when empty. */
        fun fromOldestAdded(photos: List<TimelinePhoto>): TimelineMediaCursor? {
            // minWith throws NoSuchElementException on an empty list, so this guard is what makes
            // a null result possible.
            if (photos.isEmpty()) return null
            // A throwaway cursor is built per item only to reuse keysetAddedSeconds. For example,
            // two items at 1,700 seconds with ids 9 and 4 give the cursor for id 4.
            val oldest =
                photos.minWith(
                    compareBy<TimelinePhoto> { from(it).keysetAddedSeconds() }
                        .thenBy { it.id },
                )
            return from(oldest)
        }

        fun fromOldestAddedMedia(items: List<MediaPhotoItem>): TimelineMediaCursor? {
            if (items.isEmpty()) return null
            val oldest =
                items.minWith(
                    compareBy<MediaPhotoItem> { from(it).keysetAddedSeconds() }
                        .thenBy { it.id },
                )
            return from(oldest)
        }

        /**
         * The filter runs before the minimum, so a list holding only videos returns null here.
         */
        fun fromOldestAddedImages(photos: List<TimelinePhoto>): TimelineMediaCursor? =
            fromOldestAdded(photos.filter { !it.isVideo })

        fun fromOldestAddedVideos(photos: List<TimelinePhoto>): TimelineMediaCursor? =
            fromOldestAdded(photos.filter { it.isVideo })

        fun fromOldestAddedImagesMedia(items: List<MediaPhotoItem>): TimelineMediaCursor? =
            fromOldestAddedMedia(items.filter { !it.isVideo })

        fun fromOldestAddedVideosMedia(items: List<MediaPhotoItem>): TimelineMediaCursor? =
            fromOldestAddedMedia(items.filter { it.isVideo })
    }

    /** Seconds for keyset filtering; falls back to [dateTakenMillis] when date_added missing. */
    fun keysetAddedSeconds(): Long =
        if (dateAddedEpochSeconds > 0L) {
            dateAddedEpochSeconds
        } else if (dateTakenMillis > 10_000_000_000L) {
            // Values above 10,000,000,000 are treated as milliseconds, so 1,700,000,000,000
            // becomes 1,700,000,000.
            dateTakenMillis / 1000L
        } else {
            // Values at or below the threshold, including 0, are taken as seconds already and
            // returned unchanged.
            dateTakenMillis
        }
}
