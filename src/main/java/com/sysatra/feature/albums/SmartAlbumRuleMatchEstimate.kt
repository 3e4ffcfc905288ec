/*
 * Holds a rule's total match count, its preview URIs and an optional count of new matches.
 */
package com.sysatra.feature.albums

data class SmartAlbumRuleMatchEstimate(
    val totalMatchCount: Int,
    val previewUris: List<String>,
    val newMatchCount: Int? = null,
)
