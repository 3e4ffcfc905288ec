/*
 * Serializable request whose anchors list has no default, so decoding requires it.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WishlistPlaceSuggestionsRequest(
    val anchors: List<WishlistPlaceSuggestionsAnchor>,
)
