/*
 * Decodes a single poi_id field, using an empty string when the key is absent.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PoiIdentityItemResponse(
    @SerialName("poi_id") val poiId: String = "",
)
