/*
 * Serializable point holding required lat and lng; category, label and poiId default to empty
 * strings when omitted.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WishlistPlacesBatchPointDto(
    val lat: Double,
    val lng: Double,
    val category: String = "",
    val label: String = "",
    @SerialName("poi_id")
    val poiId: String = "",
)
