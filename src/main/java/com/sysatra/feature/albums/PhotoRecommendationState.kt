/*
 * Serializable per-photo record of album membership, album suggestions, dismissed batches and
 * inference profiles, and the last user action time.
 */
package com.sysatra.feature.albums

import kotlinx.serialization.Serializable

@Serializable
data class PhotoRecommendationState(
    val photoLocalId: String,
    val inAlbumIds: List<String> = emptyList(),
    val suggestedForAlbumIDs: List<String> = emptyList(),
    val dismissedBatchIds: List<String> = emptyList(),
    val dismissedInferenceProfileKeys: List<String> = emptyList(),
    val lastUserActionAtMillis: Long? = null,
)
