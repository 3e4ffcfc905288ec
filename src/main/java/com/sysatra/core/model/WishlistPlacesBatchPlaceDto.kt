/*
 * Holds one place record for a wishlist batch, mapping snake_case JSON keys to Kotlin properties
 * and carrying its list of point entries.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so JSON that leaves out a key still decodes, falling back to empty
 * text, scope "place", no radius and no points.
 */
@Serializable
data class WishlistPlacesBatchPlaceDto(
    @SerialName("poi_id") val poiId: String = "",
    @SerialName("display_name") val displayName: String = "",
    val kind: String = "",
    val scope: String = "place",
    @SerialName("city_qid") val cityQid: String = "",
    @SerialName("radius_override_m") val radiusOverrideM: Int? = null,
    val points: List<WishlistPlacesBatchPointDto> = emptyList(),
)
