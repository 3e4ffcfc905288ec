/*
 * Decides which timeline photos each subfilter shows in the grid and the viewer, computes the
 * per-subfilter counts, and folds duplicate and burst groups into single grid cells. matches() is
 * the per-photo predicate. photosForGrid filters with it, removes siblings of printed bursts for
 * ReadyToPrint, and then calls collapseSceneGroups. Duplicate groups are always collapsed, but
 * burst handling only happens while SceneGroupingFeature.isEnabled(), and counts() consults that
 * same flag.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.common.SceneGroupingFeature

object TimelinePhotoFilter {

    /**
     * Both isQualityLimited and isReadyToPrint use this threshold: a long edge of 1799 is
     * quality-limited, while 1800 passes.
     */
    const val MIN_PRINT_LONG_EDGE_PIXELS = 1800
    const val MIN_DUPLICATE_GROUP_SIZE = 2

    /**
     * A group id alone is not enough, because a null count is read as 0 and a group of one is not
     * a duplicate.
     */
    fun isDuplicateMember(photo: TimelinePhoto): Boolean =
        photo.duplicateGroupId != null && (photo.duplicateCountInGroup ?: 0) >= MIN_DUPLICATE_GROUP_SIZE

    fun matches(photo: TimelinePhoto, subfilter: TimelinePhotoSubfilter): Boolean =
        when (subfilter) {
            TimelinePhotoSubfilter.All -> true
            TimelinePhotoSubfilter.ReadyToPrint -> isReadyToPrint(photo)
            TimelinePhotoSubfilter.ReadyToPublish -> false
            TimelinePhotoSubfilter.Published -> false
            TimelinePhotoSubfilter.Printed -> photo.printedAtMillis != null
            TimelinePhotoSubfilter.QualityLimited -> isQualityLimited(photo)
            TimelinePhotoSubfilter.Duplicates -> isDuplicateMember(photo)
        }

    /**
     * Printed, quality-limited and non-memory photos fail early. Blurry and short-edge photos are
     * already rejected by isQualityLimited, so the only new test in the final expression is
     * hasClosedEyes.
     */
    fun isReadyToPrint(photo: TimelinePhoto): Boolean {
        if (photo.printedAtMillis != null) return false
        if (isQualityLimited(photo)) return false
        if (!photo.isMemoryPhoto) return false
        return photo.longEdge >= MIN_PRINT_LONG_EDGE_PIXELS &&
            !photo.isBlurry &&
            !photo.hasClosedEyes
    }

    fun isQualityLimited(photo: TimelinePhoto): Boolean =
        photo.isBlurry || photo.longEdge < MIN_PRINT_LONG_EDGE_PIXELS

    /** Drop same-burst siblings when the burst is already printed. */
    fun filterOutPrintedBurstSiblings(
        photos: List<TimelinePhoto>,
        pool: List<TimelinePhoto>,
    ): List<TimelinePhoto> {
        // photos is the matched subset and pool is the full list. A printed photo in pool removes
        // its unprinted burst siblings from photos. Null or empty burst ids never link photos
        // together.
        val printedBurstIds = pool
            .filter { it.printedAtMillis != null }
            .mapNotNull { it.burstGroupId.takeUnless { id -> id.isNullOrEmpty() } }
            .toHashSet()
        if (printedBurstIds.isEmpty()) return photos
        return photos.filter { photo ->
            val burstId = photo.burstGroupId.takeUnless { it.isNullOrEmpty() } ?: return@filter true
            burstId !in printedBurstIds
        }
    }

    /** Show only burst representatives (or non-burst photos) for print-ready burst groups. */
    fun collapseBurstsForPrintReady(photos: List<TimelinePhoto>): List<TimelinePhoto> {
        // With scene grouping off, bursts are not collapsed and every photo is kept.
        if (!SceneGroupingFeature.isEnabled()) return photos
        val seenBurst = HashSet<String>()
        return buildList {
            photos.forEach { photo ->
                val burstId = photo.burstGroupId.takeUnless { it.isNullOrEmpty() } ?: run {
                    add(photo)
                    return@forEach
                }
                // Only the first representative of each burst is kept. A burst whose
                // representative is not in the list disappears entirely.
                if (photo.isBurstRepresentative && seenBurst.add(burstId)) {
                    add(photo)
                }
            }
        }
    }

    /**
     * Counts are taken over the uncollapsed list, so a group that shows as one grid cell can add
     * several to a count.
     */
    fun counts(photos: List<TimelinePhoto>): TimelineSubfilterCounts {
        val printedBurstGroupIds = PrintedGroupSemantics.printedBurstGroupIds(photos)
        val readyBurstGroupIds = HashSet<String>()
        var readyCount = 0
        var printedCount = 0
        var limitedCount = 0
        var duplicatesCount = 0
        photos.forEach { photo ->
            if (PrintedGroupSemantics.isEffectivelyPrinted(photo, printedBurstGroupIds)) {
                printedCount++
            }
            if (isQualityLimited(photo)) {
                limitedCount++
            }
            if (isDuplicateMember(photo)) {
                duplicatesCount++
            }
        }
        // A burst counts as ready only when its representative is ready to print and the burst is
        // not among the printed burst ids. With scene grouping off, burstId is null and each photo
        // is judged on its own.
        photos.forEach { photo ->
            val burstId = if (SceneGroupingFeature.isEnabled()) {
                photo.burstGroupId.takeUnless { it.isNullOrEmpty() }
            } else {
                null
            }
            if (burstId != null && burstId in printedBurstGroupIds) return@forEach
            if (burstId != null) {
                if (photo.isBurstRepresentative && isReadyToPrint(photo)) {
                    readyBurstGroupIds += burstId
                }
            } else if (isReadyToPrint(photo)) {
                readyCount++
            }
        }
        // Every listed member of a ready burst is counted. For example, a burst of 3 with a ready
        // representative adds 3 to readyCount.
        if (SceneGroupingFeature.isEnabled()) {
            photos.forEach { photo ->
                val burstId = photo.burstGroupId.takeUnless { it.isNullOrEmpty() } ?: return@forEach
                if (burstId in readyBurstGroupIds) readyCount++
            }
        }
        return TimelineSubfilterCounts(
            all = photos.size,
            readyToPublish = 0,
            published = 0,
            readyToPrint = readyCount,
            printed = printedCount,
            qualityLimited = limitedCount,
            duplicates = duplicatesCount,
        )
    }

    fun photosForGrid(
        photos: List<TimelinePhoto>,
        subfilter: TimelinePhotoSubfilter,
    ): List<TimelinePhoto> {
        // Placeholder subfilters always show an empty grid.
        if (subfilter.isPlaceholderSlot()) return emptyList()
        // Printed bypasses matches() and uses PrintedGroupSemantics.isEffectivelyPrinted, with the
        // burst ids computed from the whole list.
        if (subfilter == TimelinePhotoSubfilter.Printed) {
            val printedBurstGroupIds = PrintedGroupSemantics.printedBurstGroupIds(photos)
            return collapseSceneGroups(
                photos.filter { PrintedGroupSemantics.isEffectivelyPrinted(it, printedBurstGroupIds) },
            )
        }
        val matched = photos.filter { matches(it, subfilter) }
        // The unfiltered photos are passed as the pool, so printed photos, which never match
        // ReadyToPrint, can still exclude their burst siblings.
        val base = if (subfilter == TimelinePhotoSubfilter.ReadyToPrint) {
            filterOutPrintedBurstSiblings(matched, photos)
        } else {
            matched
        }
        return collapseSceneGroups(base)
    }

    /** Burst-only collapse. */
    fun collapseBurstGroupsOnly(photos: List<TimelinePhoto>): List<TimelinePhoto> =
        collapseBurstsForPrintReady(photos)

    /**
     * Unlike the grid, the viewer keeps every matching photo without collapsing any group, ordered
     * newest first.
     */
    fun photosForViewer(
        photos: List<TimelinePhoto>,
        subfilter: TimelinePhotoSubfilter,
    ): List<TimelinePhoto> =
        photos.filter { matches(it, subfilter) }
            .sortedByDescending { it.dateTakenMillis }

    /**
     * Maps each duplicate's id to its 1-based position and the group size, ordered by date taken.
     * For example, members dated 10, 20 and 30 give the middle one (2, 3). Size is measured over
     * the members actually present, so a group whose count says 3 but has only one listed member
     * is dropped.
     */
    fun duplicatePositions(photos: List<TimelinePhoto>): Map<Long, Pair<Int, Int>> {
        val members = photos.filter {
            it.duplicateGroupId != null && (it.duplicateCountInGroup ?: 0) >= MIN_DUPLICATE_GROUP_SIZE
        }
        return members.groupBy { it.duplicateGroupId!! }
            .mapNotNull { (_, group) ->
                if (group.size < MIN_DUPLICATE_GROUP_SIZE) return@mapNotNull null
                val sorted = group.sortedBy { it.dateTakenMillis }
                sorted.mapIndexedNotNull { index, photo ->
                    photo.id to (index + 1 to sorted.size)
                }
            }
            .flatten()
            .toMap()
    }

    /**
     * Collapse duplicate groups (always when ≥2 members) and burst groups (when [SceneGroupingFeature] is on).
     * One cell per group: duplicate representative or burst representative; singletons pass through.
     */
    internal fun collapseSceneGroups(photos: List<TimelinePhoto>): List<TimelinePhoto> {
        // The representatives are chosen over the whole input first. The chosen photo then appears
        // at the position of its group's first member, even if it comes later in the list.
        val duplicateRepByGroup = displayDuplicateByGroupId(photos)
        val seenDuplicateGroups = HashSet<String>()
        val seenBurstGroups = HashSet<String>()
        return buildList {
            photos.forEach { photo ->
                val duplicateGroupId = photo.duplicateGroupId
                // The duplicate check runs before the burst check, so a photo that belongs to both
                // kinds of group is folded with its duplicates.
                if (duplicateGroupId != null && (photo.duplicateCountInGroup ?: 0) >= MIN_DUPLICATE_GROUP_SIZE) {
                    if (seenDuplicateGroups.add(duplicateGroupId)) {
                        add(duplicateRepByGroup[duplicateGroupId] ?: photo)
                    }
                    return@forEach
                }
                if (
                    SceneGroupingFeature.isEnabled() &&
                    (photo.burstCountInGroup ?: 0) >= 2 &&
                    photo.burstGroupId != null
                ) {
                    val burstId = photo.burstGroupId!!
                    // Burst members that are not the representative are dropped, and only one
                    // representative per burst is added.
                    if (photo.isBurstRepresentative && seenBurstGroups.add(burstId)) {
                        add(photo)
                    }
                    return@forEach
                }
                add(photo)
            }
        }
    }

    /**
     * Picks one display photo per duplicate group of at least two members. A member replaces the
     * current choice only if it orders strictly before it.
     */
    private fun displayDuplicateByGroupId(photos: List<TimelinePhoto>): Map<String, TimelinePhoto> {
        val result = LinkedHashMap<String, TimelinePhoto>()
        photos.forEach { photo ->
            val groupId = photo.duplicateGroupId ?: return@forEach
            if ((photo.duplicateCountInGroup ?: 0) < MIN_DUPLICATE_GROUP_SIZE) return@forEach
            val current = result[groupId]
            if (current == null || duplicateDisplayOrdersBefore(photo, current)) {
                result[groupId] = photo
            }
        }
        return result
    }

    /**
     * Ranks photos by the representative flag first, then prefers non-blurry, then more pixels
     * (4000x3000 beats 3000x2000), then the lower id.
     */
    private fun duplicateDisplayOrdersBefore(lhs: TimelinePhoto, rhs: TimelinePhoto): Boolean {
        if (lhs.isDuplicateRepresentative != rhs.isDuplicateRepresentative) {
            return lhs.isDuplicateRepresentative
        }
        if (lhs.isBlurry != rhs.isBlurry) {
            return !lhs.isBlurry
        }
        val lhsPixels = lhs.width * lhs.height
        val rhsPixels = rhs.width * rhs.height
        if (lhsPixels != rhsPixels) return lhsPixels > rhsPixels
        return lhs.id < rhs.id
    }
}
