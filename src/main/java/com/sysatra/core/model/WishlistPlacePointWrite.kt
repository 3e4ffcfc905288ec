/*
 * Serializable latitude/longitude pair plus a label, which may be omitted and then defaults to
 * empty.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WishlistPlacePointWrite(
    val lat: Double,
    val lng: Double,
    val label: String = "",
)
