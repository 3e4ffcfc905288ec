/*
 * Snapshot of a POI review form, which WishlistPoiReviewMemory saves and restores as JSON for both
 * in-progress and published states.
 */
package com.sysatra.feature.wishlist

data class WishlistPoiReviewDraft(
    val rating: Double,
    val comment: String,
    val subscores: Map<String, Int>,
    val featureTagIds: List<String>,
    val keywords: List<String>,
    val keywordDraft: String,
    val selectedAssetId: String?,
    val batches: List<List<String>>,
    val activeBatch: Int,
    val signature: String?,
)
