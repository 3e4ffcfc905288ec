package com.sysatra.feature.wishlist.domain

/**
 * Domain-facing wishlist photo candidate. Has no Android/MediaStore type.
 *
 * [cityQids] holds the ids of the cities this still falls in; empty means it is in none.
 */
data class WishlistGpsStill(
    val id: String,
    val latitude: Double,
    val longitude: Double,
    val cityQids: Set<String> = emptySet(),
    val uri: String = "",
    val takenAtMillis: Long = 0,
    val isVideo: Boolean = false,
    val durationMs: Long = 0,
    val burstGroupId: String? = null,
    val duplicateGroupId: String? = null,
    val isBurstRepresentative: Boolean = true,
    val isDuplicateRepresentative: Boolean = false,
)
