package com.sysatra.feature.shared

data class EnqueueLocalAddResult(
    val added: Int,
    val unconfirmed: Int,
    val syncFailed: Int,
    val addedVideoCount: Int = 0,
    val addedEligibleVideoCount: Int = 0,
    /** Selected local assets that are already in this album. */
    val alreadyInAlbum: Int = 0,
    /** Local asset ids whose membership in the album was not confirmed. */
    val unconfirmedLocalIds: List<String> = emptyList(),
) {
    /**
     * Clamped so a video count above added never gives a negative; e.g. 3 added, 5 videos gives 0.
     */
    val addedPhotoCount: Int
        get() = (added - addedVideoCount).coerceAtLeast(0)
}
