/*
 * Updates the library chip counts after a snapshot delta in one of three ways: it keeps the old
 * counts, takes a metadata-only path, or recounts the whole photo list. patch picks the way.
 * Unhydrated or empty deltas keep previousCounts, pure updates that touch no burst or duplicate
 * group go to patchMetadataOnly, and everything else goes to recomputeFromPools. Both of the
 * latter end in computeChipCounts, which builds a visible pool, plus a second stable pool while
 * stable counts are wanted during a scan, and hands both to TimelineChipCountPolicy.
 */
package com.sysatra.feature.timeline

internal object TimelineSnapshotCountsPatcher {
    fun patch(
        previousCounts: TimelineLibraryChipCounts,
        photos: List<TimelinePhoto>,
        delta: TimelineSnapshotDelta,
        alwaysHideScreenshots: Boolean,
        stableChipCountsDuringScan: Boolean,
        isFullyHydrated: Boolean,
    ): TimelineLibraryChipCounts {
        // Before full hydration, and for an empty delta, the previous counts are returned
        // unchanged.
        if (!isFullyHydrated || delta.isEmpty) return previousCounts
        // The metadata-only path needs all of these: no inserts, no removals, at least one update,
        // and no updated photo tied to a burst or duplicate group.
        if (delta.insertedIds.isEmpty() && delta.removedIds.isEmpty() && delta.updatedIds.isNotEmpty() &&
            !hasGroupSemanticsChange(photos, delta.updatedIds)
        ) {
            return patchMetadataOnly(
                previousCounts = previousCounts,
                photos = photos,
                updatedIds = delta.updatedIds,
                alwaysHideScreenshots = alwaysHideScreenshots,
                stableChipCountsDuringScan = stableChipCountsDuringScan,
            )
        }
        // Inserts, removals and group changes: recount from the full photo list.
        return recomputeFromPools(
            photos = photos,
            alwaysHideScreenshots = alwaysHideScreenshots,
            stableChipCountsDuringScan = stableChipCountsDuringScan,
        )
    }

    /**
     * Checks the current state of each updated photo, not what changed. It is true if any updated
     * photo has a burst or duplicate group id or is a representative, so updating photo 7 with its
     * duplicateGroupId set returns true and forces a full recount.
     */
    private fun hasGroupSemanticsChange(
        photos: List<TimelinePhoto>,
        updatedIds: List<Long>,
    ): Boolean {
        if (photos.isEmpty()) return false
        // A set makes each membership test constant time during the scan over every photo.
        val updatedIdSet = updatedIds.toSet()
        return photos.any { photo ->
            photo.id in updatedIdSet &&
                (photo.burstGroupId != null ||
                    photo.duplicateGroupId != null ||
                    photo.isBurstRepresentative ||
                    photo.isDuplicateRepresentative)
        }
    }

    private fun patchMetadataOnly(
        previousCounts: TimelineLibraryChipCounts,
        photos: List<TimelinePhoto>,
        updatedIds: List<Long>,
        alwaysHideScreenshots: Boolean,
        stableChipCountsDuringScan: Boolean,
    ): TimelineLibraryChipCounts {
        // Leaves out every photo whose id is among the updated ones.
        val previousById = photos.filterNot { it.id in updatedIds.toSet() }
        val previousComputed = computeChipCounts(
            photos = previousById,
            alwaysHideScreenshots = alwaysHideScreenshots,
            stableChipCountsDuringScan = stableChipCountsDuringScan,
        )
        val nextComputed = computeChipCounts(
            photos = photos,
            alwaysHideScreenshots = alwaysHideScreenshots,
            stableChipCountsDuringScan = stableChipCountsDuringScan,
        )
        return mergeCountDelta(previousCounts, previousCounts, nextComputed)
    }

    private fun computeChipCounts(
        photos: List<TimelinePhoto>,
        alwaysHideScreenshots: Boolean,
        stableChipCountsDuringScan: Boolean,
    ): TimelineLibraryChipCounts {
        val recordVisible = TimelineRecordQuery.filterPhotos(photos, alwaysHideScreenshots)
        // A second pool filtered with stableDuringScan is built only while stable counts are
        // requested; otherwise both pools are the same list.
        val effectiveBaseline = if (stableChipCountsDuringScan) {
            TimelineRecordQuery.filterPhotos(photos, alwaysHideScreenshots, stableDuringScan = true)
        } else {
            recordVisible
        }
        return TimelineChipCountPolicy.resolveLibraryChipCounts(
            stablePool = effectiveBaseline,
            actualPool = recordVisible,
            stableChipCountsDuringScan = stableChipCountsDuringScan,
        )
    }

    /**
     * Shifts each of the ten counts by the change between two computed results. With previous.all
     * at 100, prior at 40 and next at 43, all becomes 103.
     */
    private fun mergeCountDelta(
        previous: TimelineLibraryChipCounts,
        priorComputed: TimelineLibraryChipCounts,
        nextComputed: TimelineLibraryChipCounts,
    ): TimelineLibraryChipCounts = TimelineLibraryChipCounts(
        all = previous.all + (nextComputed.all - priorComputed.all),
        favorites = previous.favorites + (nextComputed.favorites - priorComputed.favorites),
        photos = previous.photos + (nextComputed.photos - priorComputed.photos),
        livePhotos = previous.livePhotos + (nextComputed.livePhotos - priorComputed.livePhotos),
        video = previous.video + (nextComputed.video - priorComputed.video),
        screenshots = previous.screenshots + (nextComputed.screenshots - priorComputed.screenshots),
        documentsAndIDs = previous.documentsAndIDs + (nextComputed.documentsAndIDs - priorComputed.documentsAndIDs),
        lowQuality = previous.lowQuality + (nextComputed.lowQuality - priorComputed.lowQuality),
        duplicates = previous.duplicates + (nextComputed.duplicates - priorComputed.duplicates),
        published = previous.published + (nextComputed.published - priorComputed.published),
    )

    /**
     * Gives the same result as computeChipCounts over the full list; previousCounts plays no part
     * here.
     */
    private fun recomputeFromPools(
        photos: List<TimelinePhoto>,
        alwaysHideScreenshots: Boolean,
        stableChipCountsDuringScan: Boolean,
    ): TimelineLibraryChipCounts = computeChipCounts(
        photos = photos,
        alwaysHideScreenshots = alwaysHideScreenshots,
        stableChipCountsDuringScan = stableChipCountsDuringScan,
    )
}
