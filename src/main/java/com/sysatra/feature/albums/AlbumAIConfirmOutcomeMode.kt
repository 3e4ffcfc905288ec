package com.sysatra.feature.albums

/**
 * Confirm-screen outcome mode for AI album creation.
 * Create mode: direct enroll vs suggestion overflow split.
 * Edit mode: pending review + already kept (no direct-enroll split).
 */
sealed class AlbumAIConfirmOutcomeMode {

    /** Create mode — AI album create on confirm screen. */
    data class DirectCreate(
        val totalMatchCount: Int,
    ) : AlbumAIConfirmOutcomeMode() {
        /**
         * These are derived on every read from totalMatchCount. Body properties are excluded from
         * equals, hashCode and copy, so only the total identifies a value.
         */
        val directCount: Int
            get() = AIAlbumCreationPolicy.directEnrollCount(totalMatchCount)
        val overflowCount: Int
            get() = AIAlbumCreationPolicy.suggestionOverflowCount(totalMatchCount)
    }

    /** Edit mode — pending review and already-in-album counts. */
    data class ReviewOnly(
        val pendingCount: Int,
        val alreadyInAlbumCount: Int,
    ) : AlbumAIConfirmOutcomeMode()
}
