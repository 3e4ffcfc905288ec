package com.sysatra.feature.wishlist.domain

/**
 * Tuning constants for wishlist photo auto-binding.
 */
object WishlistPhotoAutoBindSpec {
    /**
     * Radius in meters used when matching photos to a place.
     */
    const val RADIUS_METERS = 200.0

    /** Photos within this window of a place anchor are treated as one stay at that place. */
    const val PLACE_STAY_WINDOW_MILLIS = 6L * 60L * 60L * 1_000L

    /** Minimum same-place GPS photos before a lodging-style on-site auto-bind. */
    const val LODGING_MIN_PHOTOS = 3

    /** Minimum GPS photos for a place visit auto-bind. */
    const val PLACE_MIN_PHOTOS = 2

    /** First hour (inclusive) counted as an overnight stay. */
    const val OVERNIGHT_HOUR_START = 0

    /** Overnight stay through this hour (exclusive). */
    const val OVERNIGHT_HOUR_END = 6

    /** Max photos bound to one place. */
    const val MAX_PHOTOS_PER_PLACE = 8

    /** Batch size for identity checks. */
    const val IDENTITY_BATCH = 50
}
