/*
 * Serializable wishlist visit record whose snake_case keys item_id and visited_at map to camelCase
 * properties, and whose missing fields become empty strings.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WishlistVisitResponse(
    val id: String = "",
    @SerialName("item_id") val itemId: String = "",
    @SerialName("visited_at") val visitedAt: String = "",
    val source: String = "",
)
