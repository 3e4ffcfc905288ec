package com.sysatra.feature.profile

/**
 * One row on the AI hub screen: a batch of photos in a specific album.
 */
data class AiHubInAlbumRow(
    val batchId: String,
    val albumId: String,
    val familyId: String?,
    val albumTitle: String?,
    val photoCount: Int,
    val createdAtMillis: Long,
)
