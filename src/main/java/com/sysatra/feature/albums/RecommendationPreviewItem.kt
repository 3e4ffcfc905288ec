/*
 * One media entry in the recommendation preview, keyed by mediaId.
 */
package com.sysatra.feature.albums

data class RecommendationPreviewItem(
    val mediaId: Long,
    val uri: String,
    val isVideo: Boolean,
    val isLivePhoto: Boolean,
    val durationMs: Long,
)
