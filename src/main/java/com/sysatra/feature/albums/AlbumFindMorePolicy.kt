package com.sysatra.feature.albums

/**
 * Pure decisions for the find-more screen: which candidates to offer given those already in the
 * banner, whether the empty state lists rule conditions, when joining is enabled, and when
 * scanning starts.
 */
internal object AlbumFindMorePolicy {
    fun excludeBannerLocalIds(
        candidates: List<AlbumFindMoreCandidate>,
        bannerLocalIds: Set<String>
    ): List<AlbumFindMoreCandidate> {
        // An empty banner set returns the input list itself, skipping the filter.
        if (bannerLocalIds.isEmpty()) return candidates
        return candidates.filterNot { it.localId in bannerLocalIds }
    }

    // Falls back to the full list when every candidate is already shown in the banner.
    fun resolveFindMorePool(
        missing: List<AlbumFindMoreCandidate>,
        bannerLocalIds: Set<String>
    ): List<AlbumFindMoreCandidate> =
        excludeBannerLocalIds(missing, bannerLocalIds).ifEmpty { missing }

    /**
     * Any non-empty rule summary, whatever its element type, shows the conditions.
     */
    fun showsEmptyConditions(ruleSummaryLines: List<Any>): Boolean = ruleSummaryLines.isNotEmpty()

    fun canJoinSelected(canContribute: Boolean, selectedCount: Int, isSaving: Boolean): Boolean =
        canContribute && selectedCount > 0 && !isSaving

    fun shouldScan(hasRule: Boolean, initialReviewCompleted: Boolean): Boolean =
        hasRule && initialReviewCompleted
}
