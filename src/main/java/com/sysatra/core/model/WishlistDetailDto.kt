package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// MARK: - Wishlist detail reads

@Serializable
data class WishlistDetailDto(
    val id: String,
    val name: String = "",
    val description: String = "",
    val category: String = "other",
    @SerialName("owner_name") val ownerName: String = "",
    @SerialName("is_route_enabled") val isRouteEnabled: Boolean = false,
    @SerialName("route_kind") val routeKind: String? = null,
    @SerialName("is_public") val isPublic: Boolean = false,
    @SerialName("source_id") val sourceId: String? = null,
    @SerialName("view_count") val viewCount: Int = 0,
    @SerialName("follow_count") val followCount: Int = 0,
    @SerialName("family_key") val familyKey: String = "",
    @SerialName("family_name") val familyName: String = "",
    @SerialName("is_following") val isFollowing: Boolean = false,
    @SerialName("place_count") val placeCount: Int = 0,
    @SerialName("cover_image_urls") val coverImageUrls: List<String>? = null,
    @SerialName("cover_attributions") val coverAttributions: List<WishlistCoverAttributionDto>? = null,
    @SerialName("route_preview") val routePreview: List<WishlistPlacePointDto> = emptyList(),
    @SerialName("route_stop_count") val routeStopCount: Int = 0,
    val places: List<WishlistPlaceDto> = emptyList(),
    val etag: String? = null,
    val changed: Boolean = true,
)
