/*
 * Carries a wishlist place write as JSON: only the source key and display name are required, four
 * fields use snake_case names, and the rest fall back to defaults such as scope "place".
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With the default Json settings, fields still equal to their defaults are left out when encoding.
 */
@Serializable
data class WishlistPlaceWriteRequest(
    @SerialName("source_key") val sourceKey: String,
    @SerialName("display_name") val displayName: String,
    val category: String = "",
    val country: String = "",
    val province: String = "",
    val city: String = "",
    val address: String = "",
    val points: List<WishlistPlacePointWrite> = emptyList(),
    val blurb: String = "",
    val scope: String = "place",
    @SerialName("city_qid") val cityQid: String = "",
    @SerialName("poi_id") val poiId: String = "",
    @SerialName("lodging_mark") val lodgingMark: String = "unset",
)
