/*
 * Serializable POI search result whose item and hint lists decode as empty when absent.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class POISearchResponse(
    val items: List<POISearchItem> = emptyList(),
    val hints: List<POISearchHint> = emptyList(),
)
