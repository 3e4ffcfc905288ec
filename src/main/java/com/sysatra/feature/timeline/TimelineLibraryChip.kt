/*
 * Defines the library filter chips and how photos map onto them. visibleCases sets which chips
 * exist in the product and their display order, and normalizedForCurrentProduct sends any other
 * chip to Media. barCases narrows that list to chips whose counts are non-zero. coverageBucket
 * gives each photo exactly one chip by a fixed priority, backed by the kind sets and lists below.
 */
package com.sysatra.feature.timeline

enum class TimelineLibraryChip {
    Media,
    All,
    Favorites,
    Photos,
    Unplaced,
    NotInAlbum,
    LivePhotos,
    Video,
    Screenshots,
    Duplicates,
    DocumentsAndIDs,
    LowQuality,
    Thumbnails,
    Published;

    /**
     * Published is the only constant missing from visibleCases, so it is the only one that maps to
     * Media.
     */
    fun normalizedForCurrentProduct(): TimelineLibraryChip =
        if (this in visibleCases()) this else Media

    companion object {
        /**
         * The list order is the display order, not the declaration order. For example, Photos
         * comes before All here.
         */
        fun visibleCases(): List<TimelineLibraryChip> =
            listOf(
                Media,
                Photos,
                Unplaced,
                NotInAlbum,
                All,
                Favorites,
                Video,
                LivePhotos,
                Screenshots,
                Duplicates,
                DocumentsAndIDs,
                LowQuality,
                Thumbnails,
            )

        /**
         * For example, thumbnailCount 0 and unplacedCount 3 drop Thumbnails and keep Unplaced.
         * With the default counts of 0, both Unplaced and NotInAlbum are dropped.
         */
        fun barCases(
            thumbnailCount: Int,
            unplacedCount: Int = 0,
            notInAlbumCount: Int = 0,
        ): List<TimelineLibraryChip> =
            visibleCases().filter { chip ->
                when (chip) {
                    Thumbnails -> thumbnailCount > 0
                    Unplaced -> unplacedCount > 0
                    NotInAlbum -> notInAlbumCount > 0
                    else -> true
                }
            }

        /**
         * The checks run in priority order and the first match wins. A video with a confirmed
         * place still goes to Video, and a screenshot with a confirmed place goes to Photos. Kinds
         * that match no rule also fall to Photos.
         */
        fun coverageBucket(
            contentKind: PhotoContentKind,
            isVideo: Boolean = false,
            hasConfirmedPlace: Boolean = false,
        ): TimelineLibraryChip {
            if (isVideo || contentKind == PhotoContentKind.Video) return Video
            // Because this comes before the kind checks, a confirmed place hides documents,
            // screenshots and thumbnails from their own chips.
            if (hasConfirmedPlace) return Photos
            if (contentKind == PhotoContentKind.ScreenCapture) return Screenshots
            if (isDocumentsAndIDsKind(contentKind)) return DocumentsAndIDs
            if (contentKind == PhotoContentKind.ExportThumbnail) return Thumbnails
            if (isLowQualityKind(contentKind)) return LowQuality
            return Photos
        }

        fun coverageBucket(photo: TimelinePhoto): TimelineLibraryChip =
            coverageBucket(
                contentKind = photo.contentKind,
                isVideo = photo.isVideo,
                hasConfirmedPlace = photo.hasConfirmedPlace,
            )

        /**
         * This set has the same four kinds as documentsAndIDsKinds. If one changes and the other
         * does not, coverageBucket and memoryPoolExcludedKinds disagree.
         */
        fun isDocumentsAndIDsKind(kind: PhotoContentKind): Boolean =
            kind in setOf(
                PhotoContentKind.Document,
                PhotoContentKind.PaymentCard,
                PhotoContentKind.IdentityDoc,
                PhotoContentKind.Receipt,
            )

        /**
         * This set has the same four kinds as lowQualityKinds, so the two have to change together.
         */
        fun isLowQualityKind(kind: PhotoContentKind): Boolean =
            kind in setOf(
                PhotoContentKind.ForensicRecord,
                PhotoContentKind.UtilityShot,
                PhotoContentKind.MarkedUp,
                PhotoContentKind.PhysicalReprint,
            )

        /**
         * These are the non-video kinds that coverageBucket sends away from Photos when there is
         * no confirmed place, ten kinds in all.
         */
        fun memoryPoolExcludedKinds(): List<PhotoContentKind> =
            listOf(PhotoContentKind.ScreenCapture, PhotoContentKind.ExportThumbnail) +
                documentsAndIDsKinds() +
                lowQualityKinds()

        fun documentsAndIDsKinds(): List<PhotoContentKind> =
            listOf(
                PhotoContentKind.Document,
                PhotoContentKind.PaymentCard,
                PhotoContentKind.IdentityDoc,
                PhotoContentKind.Receipt,
            )

        fun lowQualityKinds(): List<PhotoContentKind> =
            listOf(
                PhotoContentKind.ForensicRecord,
                PhotoContentKind.UtilityShot,
                PhotoContentKind.MarkedUp,
                PhotoContentKind.PhysicalReprint,
            )
    }
}

/**
 * The when has no else branch, so adding a constant forces a new entry here. Each chip gets its
 * own distinct string.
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
