@file:JvmName("WishlistBoundPhotoBrowserKt")

package com.sysatra.feature.wishlist.domain

/** Drag distance past which the photo viewer dismisses. */
internal const val WishlistBoundPhotoDismissDistance = 160f

/**
 * The pager sequence for a set of bound places: every non-blank photo asset id
 * exactly once (first occurrence wins) in place order, the parallel [groups] of
 * places that own at least one photo, plus [indexByAssetId] mapping each asset id
 * to the index of the group that owns it. Pure so it is unit-covered without Compose.
 */
internal fun wishlistBoundPhotoSequence(places: List<WishlistBoundPhotoPlace>): WishlistBoundPhotoSequence {
    val groups = mutableListOf<WishlistBoundPhotoGroup>()
    val assetIds = mutableListOf<String>()
    val indexByAssetId = HashMap<String, Int>()
    for (place in places) {
        val placeAssets = mutableListOf<String>()
        for (assetId in place.assetIds) {
            // A photo shared by several places stays with the earliest place. Blank ids are
            // dropped.
            if (assetId.isBlank() || indexByAssetId.containsKey(assetId)) continue
            // groups.size is the index this place's group will get. It holds because adding any id
            // makes placeAssets non-empty, so the group is always appended.
            indexByAssetId[assetId] = groups.size
            placeAssets += assetId
        }
        // Places with no new photos get no group, so group indices need not match place indices.
        if (placeAssets.isNotEmpty()) {
            groups += WishlistBoundPhotoGroup(
                placeId = place.placeId,
                poiId = place.poiId,
                displayName = place.displayName,
                assetIds = placeAssets,
            )
            // assetIds stays the concatenation of every group's ids in group order.
            assetIds += placeAssets
        }
    }
    return WishlistBoundPhotoSequence(assetIds = assetIds, groups = groups, groupIndexByAssetId = indexByAssetId)
}

/**
 * The browser sequence when opening from a tapped bound place: the list order as is
 * when it already contains the tapped place, otherwise the tapped place prepended.
 * Pure so it is unit-covered without Compose.
 */
internal fun wishlistBoundBrowsingPlaces(
    listOrder: List<com.sysatra.core.model.WishlistPlaceDto>,
    tapped: com.sysatra.core.model.WishlistPlaceDto,
): List<com.sysatra.core.model.WishlistPlaceDto> =
    if (listOrder.any { it.id == tapped.id }) listOrder else listOf(tapped) + listOrder

/**
 * The id the browser's pager opens on: the tapped photo when it is part of the
 * sequence, else the sequence head. Null only for an empty sequence.
 */
internal fun wishlistBoundStartAssetId(assetIds: List<String>, tappedFirst: String?): String? =
    if (tappedFirst != null && assetIds.contains(tappedFirst)) tappedFirst else assetIds.firstOrNull()

/**
 * The asset ids left after removing [removed]. Order-preserving, so the order
 * [wishlistBoundPhotoSequence] built survives a deletion. Pure so the page-drop is
 * unit-covered without Compose.
 */
internal fun wishlistBoundAssetIdsAfterRemoving(ids: List<String>, removed: Set<String>): List<String> =
    ids.filter { it !in removed }
