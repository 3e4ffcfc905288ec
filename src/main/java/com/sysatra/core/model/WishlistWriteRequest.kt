/*
 * Serializable body for writing a wishlist: name and category are required, description defaults
 * to empty, and isRouteEnabled is sent as is_route_enabled.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WishlistWriteRequest(
    val name: String,
    val description: String = "",
    val category: String,
    @SerialName("is_route_enabled") val isRouteEnabled: Boolean = false,
)
