package com.sysatra.feature.timeline

/**
 * These strings are persisted. Renaming one, including its exact casing such as "livePhotos",
 * stops previously stored values from matching.
 */
internal val TimelineLibraryChip.persistedRaw: String
    get() = when (this) {
        TimelineLibraryChip.Media -> "media"
        TimelineLibraryChip.All -> "all"
        TimelineLibraryChip.Favorites -> "favorites"
        TimelineLibraryChip.Photos -> "photos"
        TimelineLibraryChip.LivePhotos -> "livePhotos"
        TimelineLibraryChip.Video -> "video"
        TimelineLibraryChip.Screenshots -> "screenshots"
        TimelineLibraryChip.Duplicates -> "duplicates"
        TimelineLibraryChip.DocumentsAndIDs -> "documentsAndIDs"
        TimelineLibraryChip.LowQuality -> "lowQuality"
        TimelineLibraryChip.Thumbnails -> "thumbnails"
        TimelineLibraryChip.Unplaced -> "unplaced"
        TimelineLibraryChip.NotInAlbum -> "notInAlbum"
        TimelineLibraryChip.Published -> "published"
    }
