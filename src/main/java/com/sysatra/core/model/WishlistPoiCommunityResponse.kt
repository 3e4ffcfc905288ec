/*
 * Serializable response holding community slices, with an empty list when items is missing.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WishlistPoiCommunityResponse(
    val items: List<WishlistPoiCommunitySliceDto> = emptyList(),
)
