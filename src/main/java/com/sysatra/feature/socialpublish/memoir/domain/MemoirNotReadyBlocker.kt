package com.sysatra.feature.socialpublish.memoir.domain

/**
 * Lists the reasons the memoir is not ready yet, each carrying its own progress counts;
 * OrganizingProgress is a nested value holder, not a blocker itself.
 */
sealed class MemoirNotReadyBlocker {
    data class SupplementingPlaces(
        val count: Int,
    ) : MemoirNotReadyBlocker()

    data class ReadingGps(
        val confirmed: Int,
        val total: Int,
    ) : MemoirNotReadyBlocker()

    data class OrganizingPhotos(
        val progress: OrganizingProgress,
    ) : MemoirNotReadyBlocker()

    data class OrganizingProgress(
        val organizedCount: Int,
        val totalCount: Int,
        val ratio: Double,
        val etaText: String?,
    )
}
