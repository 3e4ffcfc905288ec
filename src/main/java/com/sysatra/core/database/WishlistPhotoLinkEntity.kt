package com.sysatra.core.database

/**
 * One row links a photo to a wishlist poiKey; createdAtMillis is bind's nowMillis.
 */
data class WishlistPhotoLinkEntity(
    val mediaId: Long,
    val poiKey: String,
    val poiDisplayName: String,
    val createdAtMillis: Long,
)
