/*
 * Serializable request body that carries the list of wishlist route points to preview.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WishlistRoutePreviewRequest(
    val points: List<WishlistRoutePointDto>
)
