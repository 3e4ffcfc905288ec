package com.sysatra.feature.common

/**
 * One MediaStore image bucket: its id, first-seen display name and number of images.
 */
data class MediaStoreAlbumSummary(
    val bucketId: String,
    val displayName: String,
    val photoCount: Int,
)
