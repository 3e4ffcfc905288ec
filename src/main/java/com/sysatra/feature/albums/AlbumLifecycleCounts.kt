/*
 * Holds three per-album lifecycle tallies, each defaulting to zero when unset.
 */
package com.sysatra.feature.albums

data class AlbumLifecycleCounts(
    val aiSuggestCount: Int = 0,
    val syncPendingCount: Int = 0,
    val sharedContributionCount: Int = 0,
)
