package com.sysatra.feature.wishlist.domain

/**
 * 逐图认知决议：一个地点，以及判定属于它的资产 id。
 */
internal data class WishlistPhotoEvidenceDecision(
    val poi: WishlistNamedPoi,
    val assetIds: List<String>
)
