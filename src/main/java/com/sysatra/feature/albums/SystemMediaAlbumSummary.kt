package com.sysatra.feature.albums

/** One device (MediaStore) album: its bucket id, display title and image count. */
data class SystemMediaAlbumSummary(
    val bucketId: String,
    val title: String,
    val photoCount: Int,
)
