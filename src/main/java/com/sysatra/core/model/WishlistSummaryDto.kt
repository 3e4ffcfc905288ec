/*
 * Holds one wishlist's summary as decoded by kotlinx.serialization, with @SerialName mapping the
 * snake_case keys to camelCase properties.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required, and every other property has a default that kotlinx.serialization uses when
 * its key is absent. The nullable properties default to null, which keeps a missing value apart
 * from an empty or zero one. In contrast, routePreview defaults to an empty list, the non-nullable
 * counts to zero, and category to "other". Callers should therefore null-check only the nullable
 * fields.
 */
@Serializable
data class WishlistSummaryDto(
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
    @SerialName("geo5_cells") val geo5Cells: List<String>? = null,
    @SerialName("has_city_scope") val hasCityScope: Boolean = false,
    @SerialName("cover_image_urls") val coverImageUrls: List<String>? = null,
    @SerialName("cover_attributions")
    val coverAttributions: List<WishlistCoverAttributionDto>? = null,
    @SerialName("route_preview") val routePreview: List<WishlistPlacePointDto> = emptyList(),
    @SerialName("route_stop_count") val routeStopCount: Int = 0,
    @SerialName("clone_truncated") val cloneTruncated: Boolean = false,
    @SerialName("source_place_count") val sourcePlaceCount: Int? = null,
    @SerialName("copied_place_count") val copiedPlaceCount: Int? = null,
    @SerialName("distribution_priority") val distributionPriority: Int? = null,
)
