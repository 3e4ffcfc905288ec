/*
 * Holds one serializable wishlist cover entry; only id must be present in the input.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a key other than id is absent, decoding uses zero for position and empty strings for the
 * text fields.
 */
@Serializable
data class WishlistCoverDto(
    val id: String,
    val position: Int = 0,
    @SerialName("review_status") val reviewStatus: String = "",
    @SerialName("client_asset_id") val clientAssetId: String = "",
    val url: String = "",
)
