/*
 * Serializable request body holding a wishlist blurb, which may be null.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WishlistBlurbRequest(val blurb: String?)
