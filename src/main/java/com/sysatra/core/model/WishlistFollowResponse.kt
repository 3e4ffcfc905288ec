package com.sysatra.core.model

import kotlinx.serialization.Serializable

/** changed is false when the wishlist was already in the requested state. */
@Serializable
data class WishlistFollowResponse(
    val changed: Boolean = false,
)
