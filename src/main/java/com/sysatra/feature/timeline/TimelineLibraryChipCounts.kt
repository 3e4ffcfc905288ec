/*
 * Counts library photos per chip in one pass over a list and answers the count to show for each
 * chip. compute walks the photos and sorts each into at most one coverage bucket via
 * TimelineLibraryChip.coverageBucket. It tallies the cross-cutting flags (favorite, live,
 * unplaced, not in album, duplicate, published) separately, so one photo can raise several
 * counters. countFor then maps a chip to a stored field, or to a sum for Media, and
 * overlayCrossCutFrom merges cross-cut counts from another instance.
 */
package com.sysatra.feature.timeline

data class TimelineLibraryChipCounts(
    val all: Int = 0,
    val favorites: Int = 0,
    val photos: Int = 0,
    val livePhotos: Int = 0,
    val video: Int = 0,
    val screenshots: Int = 0,
    val documentsAndIDs: Int = 0,
    val lowQuality: Int = 0,
    val thumbnails: Int = 0,
    val unplaced: Int = 0,
    val notInAlbum: Int = 0,
    val duplicates: Int = 0,
    val published: Int = 0,
) {
    /**
     * Sums only the six bucket counters that compute fills from a single when. For computed counts
     * each photo adds to at most one of them, so this never exceeds all, and it falls short of all
     * when photos land in some other bucket.
     */
    val coverageBucketTotal: Int
        get() = photos + video + screenshots + documentsAndIDs + lowQuality + thumbnails

    /**
     * True if any of all, photos, video, screenshots or livePhotos is positive; the other counters
     * are not consulted, so counts with only favorites = 3 give false.
     */
    val hasAnyContentCount: Boolean
        get() = all > 0 || photos > 0 || video > 0 || screenshots > 0 || livePhotos > 0

    fun countFor(chip: TimelineLibraryChip): Int =
        when (chip) {
            TimelineLibraryChip.All -> all
            // Media has no stored field: it is photos plus video, so 10 photos and 4 videos show
            // 14.
            TimelineLibraryChip.Media -> photos + video
            TimelineLibraryChip.Favorites -> favorites
            TimelineLibraryChip.Photos -> photos
            TimelineLibraryChip.LivePhotos -> livePhotos
            TimelineLibraryChip.Video -> video
            TimelineLibraryChip.Screenshots -> screenshots
            TimelineLibraryChip.DocumentsAndIDs -> documentsAndIDs
            TimelineLibraryChip.LowQuality -> lowQuality
            TimelineLibraryChip.Thumbnails -> thumbnails
            TimelineLibraryChip.Unplaced -> unplaced
            TimelineLibraryChip.NotInAlbum -> notInAlbum
            TimelineLibraryChip.Duplicates -> duplicates
            TimelineLibraryChip.Published -> published
        }

    /**
     * Keeps this instance's counts and raises the cross-cut chips (favorites, live photos,
     * duplicates, published) to the larger of this and [window].
     */
    fun overlayCrossCutFrom(window: TimelineLibraryChipCounts): TimelineLibraryChipCounts =
        copy(
            favorites = maxOf(favorites, window.favorites),
            livePhotos = maxOf(livePhotos, window.livePhotos),
            duplicates = maxOf(duplicates, window.duplicates),
            published = maxOf(published, window.published),
        )

    companion object {
        // An empty list returns all zeros; isPublished defaults to false, so published stays 0
        // unless a predicate is passed.
        fun compute(
            photos: List<TimelinePhoto>,
            isPublished: (TimelinePhoto) -> Boolean = { false },
        ): TimelineLibraryChipCounts {
            var all = 0
            var favorites = 0
            var photosCount = 0
            var livePhotos = 0
            var video = 0
            var screenshots = 0
            var documentsAndIDs = 0
            var lowQuality = 0
            var thumbnails = 0
            var unplaced = 0
            var notInAlbum = 0
            var duplicates = 0
            var published = 0
            // One photo can raise several counters: a favorite live item in the Photos bucket with
            // no confirmed place and no album adds 1 each to all, favorites, photos, livePhotos,
            // unplaced and notInAlbum.
            for (photo in photos) {
                all++
                if (photo.isFavorite) favorites++
                when (TimelineLibraryChip.coverageBucket(photo)) {
                    TimelineLibraryChip.Photos -> photosCount++
                    TimelineLibraryChip.Video -> video++
                    TimelineLibraryChip.Screenshots -> screenshots++
                    TimelineLibraryChip.DocumentsAndIDs -> documentsAndIDs++
                    TimelineLibraryChip.LowQuality -> lowQuality++
                    TimelineLibraryChip.Thumbnails -> thumbnails++
                    else -> Unit
                }
                // Unplaced is limited to the Photos bucket, so a video or screenshot without a
                // confirmed place is not counted.
                if (
                    TimelineLibraryChip.coverageBucket(photo) == TimelineLibraryChip.Photos &&
                    !photo.hasConfirmedPlace
                ) {
                    unplaced++
                }
                // notInAlbum ignores the bucket, while the live check below also needs a non-video
                // item in the Photos bucket, so a live item bucketed as a screenshot is not
                // counted.
                if (!photo.isInAnyAlbum) notInAlbum++
                if (photo.isLivePhoto && !photo.isVideo &&
                    TimelineLibraryChip.coverageBucket(photo) == TimelineLibraryChip.Photos
                ) {
                    livePhotos++
                }
                // Each photo with any group id counts, so a group of 3 duplicates adds 3, not 1.
                if (photo.duplicateGroupId != null) duplicates++
                if (isPublished(photo)) published++
            }
            return TimelineLibraryChipCounts(
                all = all,
                favorites = favorites,
                photos = photosCount,
                livePhotos = livePhotos,
                video = video,
                screenshots = screenshots,
                documentsAndIDs = documentsAndIDs,
                lowQuality = lowQuality,
                thumbnails = thumbnails,
                unplaced = unplaced,
                notInAlbum = notInAlbum,
                duplicates = duplicates,
                published = published,
            )
        }
    }
}
