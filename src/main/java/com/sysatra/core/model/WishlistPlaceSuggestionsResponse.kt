/*
 * Serializable response of per-anchor results; a missing anchors field decodes as empty.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WishlistPlaceSuggestionsResponse(
    val anchors: List<WishlistPlaceSuggestionsAnchorResult> = emptyList(),
)
