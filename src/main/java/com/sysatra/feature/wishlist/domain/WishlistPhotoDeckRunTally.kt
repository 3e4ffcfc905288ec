package com.sysatra.feature.wishlist.domain

/**
 * Photos bound per finished place across a run of the deck, plus whether any photo links changed.
 */
data class WishlistPhotoDeckRunTally(
    val contributions: List<Pair<String, Int>> = emptyList(),
    /** Any photo linked or unlinked during the run, including within a place left unfinished. */
    val didChangePhotoLinks: Boolean = false,
) {
    val places: Int get() = contributions.size
    /**
     * A place finished twice counts twice until it is reopened.
     */
    val boundPhotos: Int get() = contributions.sumOf { it.second }

    fun finishPlace(placeId: String, bound: Int): WishlistPhotoDeckRunTally =
        copy(contributions = contributions + (placeId to bound))

    /**
     * Drops the latest contribution recorded for the place, so reopening it does not count it
     * twice. The link-change flag is kept.
     */
    fun reopenPlace(placeId: String): WishlistPhotoDeckRunTally {
        // Only the last entry is dropped: [(a,2),(b,1),(a,3)] becomes [(a,2),(b,1)], giving 3
        // bound photos.
        val kept = contributions.indexOfLast { it.first == placeId }
        if (kept < 0) return this
        return copy(contributions = contributions.filterIndexed { index, _ -> index != kept })
    }

    /**
     * The flag is only ever set, never cleared.
     */
    fun recording(effect: WishlistPhotoDeckEffect): WishlistPhotoDeckRunTally =
        if (effect.changesPhotoLinks) copy(didChangePhotoLinks = true) else this
}
