/*
 * Serializable anchor with an id and coordinates; the date and the city (JSON key city_name) are
 * optional and default to null.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WishlistAiDraftAnchor(
    val id: String,
    val lat: Double,
    val lng: Double,
    val date: String? = null,
    @SerialName("city_name") val cityName: String? = null,
)
