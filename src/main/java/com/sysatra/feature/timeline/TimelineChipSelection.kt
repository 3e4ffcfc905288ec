/*
 * Wraps the selected library chip and decides whether a TimelinePhoto passes it. select and
 * normalizedForCurrentProduct run chips through TimelineLibraryChip.normalizedForCurrentProduct,
 * fromPersistedRaw turns a stored string back into a selection, and matches delegates to
 * matchesChip, which mostly compares the photo's TimelineLibraryChip.coverageBucket.
 */
package com.sysatra.feature.timeline

data class TimelineChipSelection(val selected: TimelineLibraryChip) {
    /**
     * Returns a new selection and leaves this one unchanged; the chip is normalized first.
     */
    fun select(chip: TimelineLibraryChip) =
        TimelineChipSelection(chip.normalizedForCurrentProduct())

    fun normalizedForCurrentProduct() =
        TimelineChipSelection(selected.normalizedForCurrentProduct())

    /**
     * isPublished defaults to false, so the Published chip matches no photo unless the caller
     * passes a predicate.
     */
    fun matches(
        photo: TimelinePhoto,
        isPublished: (TimelinePhoto) -> Boolean = { false }
    ): Boolean {
        return matchesChip(selected, photo, isPublished)
    }

    companion object {
        /**
         * The default selection is Media, not All.
         */
        val Default = TimelineChipSelection(TimelineLibraryChip.Media)
        val AllLibrary = TimelineChipSelection(TimelineLibraryChip.All)

        /**
         * Translates a persisted chip selection.
         * Returns *null* when the raw value has no coverage-model equivalent.
         */
        fun fromPersistedRaw(raw: String): TimelineChipSelection? {
            // These retired values return null before the name lookup runs, and "allPhotos" maps
            // to Media.
            when (raw) {
                "readyToPublish", "qualityLimited", "readyToPrint", "printed", "other", "receipts" -> return null
                "allPhotos" ->
                    return TimelineChipSelection(TimelineLibraryChip.Media)
            }
            // Takes the first entry in declaration order whose name matches ignoring case or whose
            // persistedRaw matches exactly; for example "VIDEO" finds Video. An unmatched value
            // gives null.
            return TimelineLibraryChip.entries
                .firstOrNull { chip ->
                    chip.name.equals(raw, ignoreCase = true) || chip.persistedRaw == raw
                }
                ?.let { TimelineChipSelection(it.normalizedForCurrentProduct()) }
        }

        /**
         * The filter predicate for the library surface, driven mostly by the coverage bucket.
         * Favorites, Not in album, Duplicates and Published are independent of the bucket.
         */
        fun matchesChip(
            chip: TimelineLibraryChip,
            photo: TimelinePhoto,
            isPublished: (TimelinePhoto) -> Boolean = { false }
        ): Boolean = when (chip) {
            // Matches every photo, whatever its bucket.
            TimelineLibraryChip.All -> true
            TimelineLibraryChip.Favorites -> photo.isFavorite
            // Media covers both the Photos and the Video buckets.
            TimelineLibraryChip.Media -> TimelineLibraryChip.coverageBucket(photo).let {
                it == TimelineLibraryChip.Photos || it == TimelineLibraryChip.Video
            }
            TimelineLibraryChip.Photos -> TimelineLibraryChip.coverageBucket(photo) == TimelineLibraryChip.Photos
            // Only Photos-bucket items without a confirmed place, so videos never count as
            // unplaced.
            TimelineLibraryChip.Unplaced -> TimelineLibraryChip.coverageBucket(photo) == TimelineLibraryChip.Photos &&
                !photo.hasConfirmedPlace
            TimelineLibraryChip.NotInAlbum -> !photo.isInAnyAlbum
            // Requires the Photos bucket and isVideo false as well as isLivePhoto.
            TimelineLibraryChip.LivePhotos -> photo.isLivePhoto &&
                !photo.isVideo &&
                TimelineLibraryChip.coverageBucket(photo) == TimelineLibraryChip.Photos
            TimelineLibraryChip.Video -> TimelineLibraryChip.coverageBucket(photo) == TimelineLibraryChip.Video
            TimelineLibraryChip.Screenshots -> TimelineLibraryChip.coverageBucket(photo) == TimelineLibraryChip.Screenshots
            TimelineLibraryChip.DocumentsAndIDs -> TimelineLibraryChip.coverageBucket(photo) == TimelineLibraryChip.DocumentsAndIDs
            // Any photo in a duplicate group matches, whatever its bucket.
            TimelineLibraryChip.Duplicates -> photo.duplicateGroupId != null
            TimelineLibraryChip.LowQuality -> TimelineLibraryChip.coverageBucket(photo) == TimelineLibraryChip.LowQuality
            TimelineLibraryChip.Thumbnails -> TimelineLibraryChip.coverageBucket(photo) == TimelineLibraryChip.Thumbnails
            TimelineLibraryChip.Published -> isPublished(photo)
        }
    }
}
