/*
 * Maps each library chip to Android string resource ids: one for its chip label and two for its
 * empty state, a title and a body. Each of the three functions is a `when` expression over
 * TimelineLibraryChip with no else branch, so the compiler requires every chip to be covered. A
 * new chip therefore needs an entry in all three before the code builds again.
 */
package com.sysatra.feature.timeline

/**
 * Stateless object, so its functions need no setup and return the same id for the same chip on
 * every call.
 */
object TimelineLibraryChipCopy {
    /**
     * Returns the label id, with exactly one string per chip; adding a chip to TimelineLibraryChip
     * makes this fail to compile until a string is mapped here.
     */
    fun titleRes(chip: TimelineLibraryChip): Int =
        when (chip) {
            TimelineLibraryChip.Media -> R.string.timeline_chip_media
            TimelineLibraryChip.All -> R.string.timeline_chip_all
            TimelineLibraryChip.Favorites -> R.string.timeline_chip_favorites
            TimelineLibraryChip.Photos -> R.string.timeline_chip_photos
            TimelineLibraryChip.Unplaced -> R.string.timeline_chip_unplaced
            TimelineLibraryChip.NotInAlbum -> R.string.timeline_chip_not_in_album
            TimelineLibraryChip.LivePhotos -> R.string.timeline_chip_live_photos
            TimelineLibraryChip.Video -> R.string.timeline_chip_video
            TimelineLibraryChip.Screenshots -> R.string.timeline_chip_screenshots
            TimelineLibraryChip.Duplicates -> R.string.timeline_chip_duplicates
            // Resource names need not match chip names: DocumentsAndIDs uses the documents strings
            // here and in both empty-state functions.
            TimelineLibraryChip.DocumentsAndIDs -> R.string.timeline_chip_documents
            TimelineLibraryChip.LowQuality -> R.string.timeline_chip_low_quality
            TimelineLibraryChip.Thumbnails -> R.string.timeline_chip_thumbnails
            TimelineLibraryChip.Published -> R.string.timeline_chip_published
        }

    /**
     * Picks the empty-state title id; keep its chip-to-string mapping in step with emptyBodyRes so
     * the title and body refer to the same chip.
     */
    fun emptyTitleRes(chip: TimelineLibraryChip): Int =
        when (chip) {
            TimelineLibraryChip.Media -> R.string.timeline_chip_empty_media_title
            TimelineLibraryChip.All -> R.string.timeline_chip_empty_all_title
            TimelineLibraryChip.Favorites -> R.string.timeline_chip_empty_favorites_title
            TimelineLibraryChip.Photos -> R.string.timeline_chip_empty_photos_title
            TimelineLibraryChip.Unplaced -> R.string.timeline_chip_empty_unplaced_title
            TimelineLibraryChip.NotInAlbum -> R.string.timeline_chip_empty_not_in_album_title
            // LivePhotos uses the shorter live resource names in both empty-state functions,
            // unlike the live_photos label id.
            TimelineLibraryChip.LivePhotos -> R.string.timeline_chip_empty_live_title
            TimelineLibraryChip.Video -> R.string.timeline_chip_empty_video_title
            TimelineLibraryChip.Screenshots -> R.string.timeline_chip_empty_screenshots_title
            TimelineLibraryChip.Duplicates -> R.string.timeline_chip_empty_duplicates_title
            TimelineLibraryChip.DocumentsAndIDs -> R.string.timeline_chip_empty_documents_title
            TimelineLibraryChip.LowQuality -> R.string.timeline_chip_empty_low_quality_title
            TimelineLibraryChip.Thumbnails -> R.string.timeline_chip_empty_thumbnails_title
            TimelineLibraryChip.Published -> R.string.timeline_chip_empty_published_title
        }

    /**
     * Body counterpart of emptyTitleRes, with the same exhaustive when and the same per-chip
     * naming pattern.
     */
    fun emptyBodyRes(chip: TimelineLibraryChip): Int =
        when (chip) {
            TimelineLibraryChip.Media -> R.string.timeline_chip_empty_media_body
            TimelineLibraryChip.All -> R.string.timeline_chip_empty_all_body
            TimelineLibraryChip.Favorites -> R.string.timeline_chip_empty_favorites_body
            TimelineLibraryChip.Photos -> R.string.timeline_chip_empty_photos_body
            TimelineLibraryChip.Unplaced -> R.string.timeline_chip_empty_unplaced_body
            TimelineLibraryChip.NotInAlbum -> R.string.timeline_chip_empty_not_in_album_body
            TimelineLibraryChip.LivePhotos -> R.string.timeline_chip_empty_live_body
            TimelineLibraryChip.Video -> R.string.timeline_chip_empty_video_body
            TimelineLibraryChip.Screenshots -> R.string.timeline_chip_empty_screenshots_body
            TimelineLibraryChip.Duplicates -> R.string.timeline_chip_empty_duplicates_body
            TimelineLibraryChip.DocumentsAndIDs -> R.string.timeline_chip_empty_documents_body
            TimelineLibraryChip.LowQuality -> R.string.timeline_chip_empty_low_quality_body
            TimelineLibraryChip.Thumbnails -> R.string.timeline_chip_empty_thumbnails_body
            TimelineLibraryChip.Published -> R.string.timeline_chip_empty_published_body
        }
}
