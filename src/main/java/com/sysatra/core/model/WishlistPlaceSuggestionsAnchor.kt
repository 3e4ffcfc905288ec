/*
 * Serializable id with latitude and longitude, none defaulted, so decoding requires all three
 * fields.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WishlistPlaceSuggestionsAnchor(
    val id: String,
    val lat: Double,
    val lng: Double,
)
