/*
 * Picks which media type a timeline query fetches for each library chip. Image-only chips map to
 * Images, and the Video chip maps to Videos. Every other listed chip maps to All, so both types
 * are fetched.
 */
package com.sysatra.feature.timeline

enum class TimelineMediaQueryKind {
    All,
    Images,
    Videos,
    ;

    companion object {
        fun forChip(chip: TimelineLibraryChip): TimelineMediaQueryKind =
            when (chip) {
                // Videos are not queried for any of these chips, LivePhotos included.
                TimelineLibraryChip.Photos,
                TimelineLibraryChip.Unplaced,
                TimelineLibraryChip.LivePhotos,
                TimelineLibraryChip.Screenshots,
                TimelineLibraryChip.DocumentsAndIDs,
                TimelineLibraryChip.LowQuality,
                TimelineLibraryChip.Thumbnails,
                -> Images

                // Video is the only chip that narrows the query to videos.
                TimelineLibraryChip.Video -> Videos

                TimelineLibraryChip.Media,
                TimelineLibraryChip.All,
                TimelineLibraryChip.Favorites,
                TimelineLibraryChip.NotInAlbum,
                TimelineLibraryChip.Duplicates,
                TimelineLibraryChip.Published,
                -> All
            }
    }
}
