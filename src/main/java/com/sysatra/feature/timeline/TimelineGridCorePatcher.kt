/*
 * Patches a previously built TimelineGridCore against a snapshot delta, returning null wherever
 * the caller has to rebuild from scratch. patchOrNull first runs ordered guard checks, then
 * derives a visible pool from the new photo list and patches the chip counts. From that same pool
 * and delta it patches three lists separately: the grid, the viewer list and the cluster lookup.
 * The grid is repaired by dropping changed photos and whole affected burst and duplicate groups,
 * re-filtering those groups from the pool and merging by id. The object holds no state, and every
 * lookup set is rebuilt on each call.
 */
package com.sysatra.feature.timeline

/**
 * Incrementally patches [TimelineGridCore] from snapshot deltas instead of full rebuilds.
 */
object TimelineGridCorePatcher {
    /** Above this many patch operations, fall back to a full rebuild. */
    const val MAX_INCREMENTAL_PATCH_OPS = 200

    /**
     * Returns patched core, or null when the caller must run a full rebuild.
     */
    fun patchOrNull(
        previous: TimelineGridCore,
        photos: List<TimelinePhoto>,
        delta: TimelineSnapshotDelta,
        alwaysHideScreenshots: Boolean,
        stableChipCountsDuringScan: Boolean,
        isFullyHydrated: Boolean,
        videoSortOrder: TimelineVideoSortOrder = TimelineVideoSortOrder.DEFAULT,
    ): TimelineGridCore? {
        // The patched lists below are ordered only by dateTakenMillis, so any selection and sort
        // order that shouldUseDurationDesc accepts goes straight to a full rebuild.
        if (shouldUseDurationDesc(previous.chipSelection, videoSortOrder)) return null

        // A FullReload is checked before isEmpty, so even an empty full-reload delta still forces
        // a rebuild rather than reusing previous.
        if (delta.kind == TimelineSnapshotDelta.Kind.FullReload) return null
        if (delta.isEmpty) return previous
        // An empty previous core has nothing to patch from.
        if (previous.totalMediaCount == 0) return null
        if (delta.requiresFullReplace) return null
        // Example: a delta with 201 patch operations returns null, while one with 200 is patched.
        if (delta.patchOperationCount > MAX_INCREMENTAL_PATCH_OPS) return null
        // This compares the previous grid size against the full new photo count. Example: a grid
        // of 100, 105 photos now and 3 inserted ids gives 5 > 3, so the method returns null. A
        // count that shrinks or holds steady never triggers this.
        if (missedConflatedInserts(previous.gridPhotos.size, photos.size, delta)) return null

        // This is keyed over all photos, not only visible ones, so a refreshed instance is found
        // even when the photo is now hidden. The viewer and cluster patches then drop hidden
        // photos.
        val photosById = photos.associateBy { it.id }
        val visiblePool = TimelineRecordQuery.filterPhotos(photos, alwaysHideScreenshots)
        val chipCounts = TimelineSnapshotCountsPatcher.patch(
            previousCounts = previous.chipCounts,
            photos = photos,
            delta = delta,
            alwaysHideScreenshots = alwaysHideScreenshots,
            stableChipCountsDuringScan = stableChipCountsDuringScan,
            isFullyHydrated = isFullyHydrated,
        )
        val chipSelection = previous.chipSelection
        // This is true whenever any inserted, removed or updated id exists. The metadata-only
        // branch is reached only when all three lists are empty, and then it returns the grid
        // unchanged.
        val gridPhotos = if (shouldRecomputeGridStructure(visiblePool, delta)) {
            patchChipGridList(
                previousGrid = previous.gridPhotos,
                pool = visiblePool,
                delta = delta,
                selection = chipSelection,
            )
        } else {
            patchPhotoListMetadata(previous.gridPhotos, photosById, delta.updatedIds)
        }
        val viewerPhotos = patchChipViewerList(
            previousList = previous.viewerPhotos,
            pool = visiblePool,
            photosById = photosById,
            delta = delta,
            selection = chipSelection,
        )
        val clusterLookupPhotos = patchClusterLookup(
            previousList = previous.clusterLookupPhotos,
            pool = visiblePool,
            photosById = photosById,
            delta = delta,
        )
        // totalMediaCount counts all photos, not just visible ones.
        return previous.copy(
            chipCounts = chipCounts,
            displayedPhotoCount = chipCounts.countFor(chipSelection.selected),
            gridPhotos = gridPhotos,
            viewerPhotos = viewerPhotos,
            clusterLookupPhotos = clusterLookupPhotos,
            totalMediaCount = photos.size,
        )
    }

    /**
     * Keeps list order and swaps in the fresh instance for each updated id. An id missing from
     * photosById keeps its old instance.
     */
    private fun patchPhotoListMetadata(
        photos: List<TimelinePhoto>,
        photosById: Map<Long, TimelinePhoto>,
        updatedIds: List<Long>,
    ): List<TimelinePhoto> {
        if (updatedIds.isEmpty()) return photos
        val updatedSet = updatedIds.toSet()
        return photos.map { photo ->
            if (photo.id in updatedSet) photosById[photo.id] ?: photo else photo
        }
    }

    /**
     * Rebuilds only the slice of the grid touched by the delta. Whole groups are re-filtered
     * together so that photosForGrid sees every member of an affected group, not just the changed
     * ones.
     */
    private fun patchChipGridList(
        previousGrid: List<TimelinePhoto>,
        pool: List<TimelinePhoto>,
        delta: TimelineSnapshotDelta,
        selection: TimelineChipSelection,
    ): List<TimelinePhoto> {
        val removedIds = delta.removedIds.toSet()
        val updatedIds = delta.updatedIds.toSet()
        val touchedIds = delta.insertedIds.toSet()
        val groupIds = affectedGroupIds(pool, delta)

        // Photos with a null group id are never in the group sets, so ungrouped photos survive
        // unless they are removed or updated. Inserted ids are not filtered here because
        // mergeGridPhotos later replaces them by id.
        val withoutTouched = previousGrid.filter { photo ->
            photo.id !in removedIds &&
                photo.burstGroupId !in groupIds.burstGroupIds &&
                photo.duplicateGroupId !in groupIds.duplicateGroupIds &&
                photo.id !in updatedIds
        }

        val rebuiltAffectedGroups = pool
            .filter { photo ->
                photo.id in touchedIds ||
                    photo.id in updatedIds ||
                    photo.burstGroupId in groupIds.burstGroupIds ||
                    photo.duplicateGroupId in groupIds.duplicateGroupIds
            }
            .let { TimelineLibraryChipFilter.photosForGrid(it, selection) }

        return mergeGridPhotos(withoutTouched, rebuiltAffectedGroups)
    }

    private fun patchChipViewerList(
        previousList: List<TimelinePhoto>,
        pool: List<TimelinePhoto>,
        photosById: Map<Long, TimelinePhoto>,
        delta: TimelineSnapshotDelta,
        selection: TimelineChipSelection,
    ): List<TimelinePhoto> {
        val removedIds = delta.removedIds.toSet()
        val updatedIds = delta.updatedIds.toSet()
        val insertedIds = delta.insertedIds.toSet()
        // Unlike the grid, the viewer list is patched per photo, with no regrouping.
        val withoutRemoved = previousList.filter { it.id !in removedIds }
        val patched = if (updatedIds.isEmpty()) {
            withoutRemoved
        } else {
            // Once any update exists, every remaining photo is checked for effectiveIsHidden. Only
            // updated photos are checked again against the chip selection.
            withoutRemoved.mapNotNull { photo ->
                val next = if (photo.id in updatedIds) (photosById[photo.id] ?: photo) else photo
                when {
                    next.effectiveIsHidden -> null
                    photo.id in updatedIds && !selection.matches(next) -> null
                    else -> next
                }
            }
        }
        val inserted = pool.filter { it.id in insertedIds && selection.matches(it) }
        if (inserted.isEmpty()) return patched.sortedByDescending { it.dateTakenMillis }
        // distinctBy keeps the first occurrence, so an inserted id already present keeps its
        // patched instance. The stable descending sort keeps the relative order of photos with
        // equal timestamps.
        return (patched + inserted).distinctBy { it.id }.sortedByDescending { it.dateTakenMillis }
    }

    /**
     * Unlike the viewer list, this applies no chip selection and does not re-sort. Inserted photos
     * are appended in insertedIds order.
     */
    private fun patchClusterLookup(
        previousList: List<TimelinePhoto>,
        pool: List<TimelinePhoto>,
        photosById: Map<Long, TimelinePhoto>,
        delta: TimelineSnapshotDelta,
    ): List<TimelinePhoto> {
        val removedIds = delta.removedIds.toSet()
        val updatedIds = delta.updatedIds.toSet()
        val insertedIds = delta.insertedIds.toSet()
        val poolById = pool.associateBy { it.id }
        val withoutRemoved = previousList.filter { it.id !in removedIds }
        val patched = if (updatedIds.isEmpty()) {
            withoutRemoved
        } else {
            withoutRemoved.mapNotNull { photo ->
                val next = if (photo.id in updatedIds) photosById[photo.id] ?: photo else photo
                if (next.effectiveIsHidden) null else next
            }
        }
        // Inserted ids absent from the visible pool are skipped.
        val inserted = insertedIds.mapNotNull { id -> poolById[id] }
        return if (inserted.isEmpty()) patched else (patched + inserted).distinctBy { it.id }
    }

    private fun mergeGridPhotos(
        existing: List<TimelinePhoto>,
        additions: List<TimelinePhoto>,
    ): List<TimelinePhoto> {
        // With no additions, existing is returned without being re-sorted.
        if (additions.isEmpty()) return existing
        // A later put overwrites an earlier one, so for a shared id the addition wins. Example:
        // existing {1,2} plus additions {2',3} gives {1,2',3}, sorted newest first.
        return buildMap(existing.size + additions.size) {
            existing.forEach { put(it.id, it) }
            additions.forEach { put(it.id, it) }
        }.values.sortedByDescending { it.dateTakenMillis }
    }

    private fun shouldRecomputeGridStructure(
        pool: List<TimelinePhoto>,
        delta: TimelineSnapshotDelta,
    ): Boolean {
        if (delta.insertedIds.isNotEmpty() || delta.removedIds.isNotEmpty()) return true
        if (delta.updatedIds.isNotEmpty()) return true
        val groupIds = affectedGroupIds(pool, delta)
        return groupIds.burstGroupIds.isNotEmpty() || groupIds.duplicateGroupIds.isNotEmpty()
    }

    /**
     * Only photos present in the visible pool contribute groups, so a changed id that is missing
     * from the pool adds none. Empty group strings are ignored.
     */
    private fun affectedGroupIds(
        pool: List<TimelinePhoto>,
        delta: TimelineSnapshotDelta,
    ): AffectedGroupIds {
        val changedIds = delta.insertedIds.toSet() + delta.updatedIds.toSet() + delta.removedIds.toSet()
        val burstGroupIds = mutableSetOf<String>()
        val duplicateGroupIds = mutableSetOf<String>()
        pool.forEach { photo ->
            if (photo.id !in changedIds) return@forEach
            photo.burstGroupId?.takeIf { it.isNotEmpty() }?.let(burstGroupIds::add)
            photo.duplicateGroupId?.takeIf { it.isNotEmpty() }?.let(duplicateGroupIds::add)
        }
        return AffectedGroupIds(burstGroupIds, duplicateGroupIds)
    }

    /**
     * True when the photo count grew by more than [TimelineSnapshotDelta.insertedIds] accounts for.
     */
    fun missedConflatedInserts(
        previousVisibleCount: Int,
        nextPhotoCount: Int,
        delta: TimelineSnapshotDelta,
    ): Boolean = nextPhotoCount - previousVisibleCount > delta.insertedIds.size

    /**
     * Groups the burst and duplicate ids touched by a delta so that both grid filters read one
     * result.
     */
    private data class AffectedGroupIds(
        val burstGroupIds: Set<String>,
        val duplicateGroupIds: Set<String>,
    )
}
