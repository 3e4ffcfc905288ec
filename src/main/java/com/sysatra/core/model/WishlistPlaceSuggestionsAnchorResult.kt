/*
 * Serializable pairing of an anchor id with suggested places, empty when omitted.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WishlistPlaceSuggestionsAnchorResult(
    val id: String,
    val places: List<WishlistSuggestedPlaceDto> = emptyList(),
)
