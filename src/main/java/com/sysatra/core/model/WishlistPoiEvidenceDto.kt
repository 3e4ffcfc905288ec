/*
 * Holds a serializable latitude and longitude; both are required when decoding, since neither has
 * a default.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WishlistPoiEvidenceDto(
    val latitude: Double,
    val longitude: Double,
)
