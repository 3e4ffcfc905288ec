/*
 * Serializable request body sending point-of-interest ids under the JSON key "poi_ids".
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WishlistPoiCommunityRequest(
    @SerialName("poi_ids") val poiIds: List<String>,
)
