package com.sysatra.feature.wishlist.domain

/**
 * Photos in order, split into groups. Lookups are keyed by assetId through
 * [groupIndexByAssetId], which maps each asset to its index in [groups].
 */
class WishlistBoundPhotoSequence(
    val assetIds: List<String>,
    val groups: List<WishlistBoundPhotoGroup>,
    private val groupIndexByAssetId: Map<String, Int>,
) {

    fun scope(assetId: String): WishlistBoundPhotoScope? {
        // With one group or none, no scope is returned.
        if (groups.size <= 1) return null
        // Unknown assets and out-of-range indexes give null instead of throwing.
        return groupIndexByAssetId[assetId]?.let(groups::getOrNull)?.let { group ->
            WishlistBoundPhotoScope(
                displayName = group.displayName,
                assetIds = group.assetIds,
            )
        }
    }

    fun placeName(assetId: String): String? {
        return groupIndexByAssetId[assetId]?.let(groups::getOrNull)?.displayName
    }

    fun poiId(assetId: String): String? {
        // A blank poiId is treated like a missing one: null.
        return groupIndexByAssetId[assetId]?.let(groups::getOrNull)?.poiId?.takeIf(String::isNotBlank)
    }

}
