/*
 * Bundles the timeline search state into one immutable value whose defaults describe an empty
 * query, no result, empty lists, zero counts and every flag off.
 */
package com.sysatra.feature.timeline

/**
 * As a data class it gains copy and equals, so updates replace chosen fields in a copy; result
 * alone is nullable.
 */
data class TimelineSearchUiState(
    val query: String = "",
    val result: TimelineSearchResult? = null,
    val sections: List<TimelineSection> = emptyList(),
    val sceneChips: List<PhotoContentSceneChip> = emptyList(),
    val people: List<TimelineSearchDiscoveryItem> = emptyList(),
    val places: List<TimelineSearchDiscoveryItem> = emptyList(),
    val recentQueries: List<String> = emptyList(),
    val nearbyActive: Boolean = false,
    val nearbyPhotoCount: Int = 0,
    val isNearbyLocating: Boolean = false,
    val pendingUnconfirmedPlaceCount: Int = 0,
    val activeFilterTokens: Set<TimelineSearchFilterToken> = emptySet(),
    val displayedPhotoCount: Int = 0,
    val isClipAugmenting: Boolean = false,
    val isLocationEntry: Boolean = false,
    val exactPhotoSet: Boolean = false,
)
