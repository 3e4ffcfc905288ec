package com.sysatra.feature.wishlist.domain

/**
 * Everything the editor needs to open: the place photos, which are pre-checked,
 * the existing cover id per asset, the baseline, and the review status per photo.
 */
data class WishlistCoverEditorSeed(
    val placePhotos: List<WishlistCoverPhoto> = emptyList(),
    val selected: List<String> = emptyList(),
    val existingCoverIdByAsset: Map<String, String> = emptyMap(),
    val baseline: List<WishlistCoverBaseline> = emptyList(),
    val statusByAsset: Map<String, WishlistCoverReview?> = emptyMap(),
)
