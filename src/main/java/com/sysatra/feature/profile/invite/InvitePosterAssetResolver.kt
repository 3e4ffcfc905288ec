package com.sysatra.feature.profile.invite

import com.sysatra.feature.timeline.TimelinePhoto
import com.sysatra.feature.timeline.TimelinePhotoFilter
import com.sysatra.feature.timeline.TimelineRecordQuery

/** Resolves asset URIs for the family invite poster photo strip. */
object InvitePosterAssetResolver {
    private const val DEFAULT_POOL_CAP = 60

    /**
     * Up to [limit] asset URIs for the family invite poster, starting at [offset] in the pool, honoring screenshot visibility.
     */
    fun posterPhotoUris(
        photos: List<TimelinePhoto>,
        alwaysHideScreenshots: Boolean = true,
        limit: Int = 3,
        offset: Int = 0
    ): List<String> {
        val pool = photosAllPosterAssetPool(photos, alwaysHideScreenshots)
        return pool.slice(limit, offset)
    }

    /**
     * Asset URIs eligible for the invite poster photo strip (same visibility rules as [posterPhotoUris],
     * burst groups collapsed, newest first, up to [cap]).
     */
    fun photosAllPosterAssetPool(
        photos: List<TimelinePhoto>,
        alwaysHideScreenshots: Boolean = true,
        cap: Int = DEFAULT_POOL_CAP
    ): List<String> {
        val visible = TimelineRecordQuery.filterPhotos(photos, alwaysHideScreenshots)
        // Bursts are collapsed, then photos are sorted newest first before the cap, so the cap
        // keeps the newest ones.
        return TimelinePhotoFilter.collapseBurstGroupsOnly(visible)
            .sortedByDescending(TimelinePhoto::dateTakenMillis)
            .take(cap)
            .map(TimelinePhoto::uri)
    }

    private fun List<String>.slice(limit: Int, offset: Int): List<String> {
        // A non-positive limit or an empty pool gives an empty list.
        if (limit <= 0 || isEmpty()) return emptyList()
        // Any offset, negative included, maps into 0 until size. For example, offset -1 with size
        // 5 gives 4.
        val start = ((offset % size) + size) % size
        return buildList(limit.coerceAtMost(size)) {
            var index = start
            // Reading wraps past the end. For example, size 5, start 4, limit 3 reads indices 4,
            // 0, 1. The count never exceeds size, so no URI repeats.
            repeat(minOf(limit, this@slice.size)) {
                add(this@slice[index])
                index = (index + 1) % this@slice.size
            }
        }
    }
}
