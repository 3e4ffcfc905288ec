/*
 * Holds community slices keyed by POI id plus the callbacks a wishlist screen fires for visible
 * members, reviews, images and image reports; each default ignores its arguments, so unset actions
 * do nothing.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistPoiCommunitySliceDto
import com.sysatra.core.model.WishlistPoiImageDto

data class WishlistCommunityActions(
    val slices: Map<String, WishlistPoiCommunitySliceDto> = emptyMap(),
    val onVisibleMembers: (poiId: String, memberIds: List<String>) -> Unit = { _, _ -> },
    val onOpenReviews: (poiId: String, poiName: String) -> Unit = { _, _ -> },
    val onOpenImages: (poiId: String, images: List<WishlistPoiImageDto>, poiName: String) -> Unit = { _, _, _ -> },
    val onReportImage: suspend (imageId: String) -> String = { "" },
)
