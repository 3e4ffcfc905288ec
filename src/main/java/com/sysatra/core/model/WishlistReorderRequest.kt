package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─── Wishlist ────────────────────────────────────────────────────────────────

@Serializable
data class WishlistReorderRequest(
    @SerialName("place_ids") val placeIds: List<String>,
)
