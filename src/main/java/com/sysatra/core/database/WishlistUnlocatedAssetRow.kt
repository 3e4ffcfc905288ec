/*
 * One media item: id, URI, capture time, and optional video details.
 */
package com.sysatra.core.database

data class WishlistUnlocatedAssetRow(
    val mediaId: Long,
    val uri: String,
    val dateTakenMillis: Long,
    val isVideo: Boolean = false,
    val durationMs: Long = 0L,
)
