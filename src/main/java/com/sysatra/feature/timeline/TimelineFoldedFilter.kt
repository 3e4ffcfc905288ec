/*
 * Maps each timeline photo's content kind to one folded subfilter category, then reuses that
 * mapping to filter, order and count photos; the grid and viewer lists share the same match rule
 * but differ in what follows it.
 */
package com.sysatra.feature.timeline

/**
 * Pure category filter + grid/viewer ordering.
 */
object TimelineFoldedFilter {
    /**
     * All is never returned here, so no photo lands in it directly; the when lists every content
     * kind, each going to exactly one other category.
     */
    fun category(photo: TimelinePhoto): TimelineFoldedSubfilter = when (photo.contentKind) {
        PhotoContentKind.ScreenCapture -> TimelineFoldedSubfilter.Screenshots
        PhotoContentKind.Document,
        PhotoContentKind.PaymentCard,
        PhotoContentKind.IdentityDoc,
        -> TimelineFoldedSubfilter.DocumentsAndIds
        PhotoContentKind.Receipt -> TimelineFoldedSubfilter.Receipts
        PhotoContentKind.MemoryPhoto,
        PhotoContentKind.UtilityShot,
        PhotoContentKind.MarkedUp,
        PhotoContentKind.ForensicRecord,
        PhotoContentKind.PhysicalReprint,
        PhotoContentKind.Video,
        PhotoContentKind.ExportThumbnail,
        PhotoContentKind.Unknown,
        -> TimelineFoldedSubfilter.Other
    }

    /**
     * All accepts every photo; any other subfilter needs an exact category match.
     */
    fun matches(photo: TimelinePhoto, subfilter: TimelineFoldedSubfilter): Boolean =
        subfilter == TimelineFoldedSubfilter.All || category(photo) == subfilter

    fun photosForGrid(photos: List<TimelinePhoto>, subfilter: TimelineFoldedSubfilter): List<TimelinePhoto> =
        TimelinePhotoFilter.collapseSceneGroups(photos.filter { matches(it, subfilter) })

    /**
     * Unlike the grid list, scene groups are not collapsed, so the viewer keeps each matching
     * photo, newest dateTakenMillis first.
     */
    fun photosForViewer(photos: List<TimelinePhoto>, subfilter: TimelineFoldedSubfilter): List<TimelinePhoto> =
        photos
            .filter { matches(it, subfilter) }
            .sortedByDescending { it.dateTakenMillis }

    fun counts(photos: List<TimelinePhoto>): TimelineFoldedSubfilterCounts {
        var screenshots = 0
        var documents = 0
        var receipts = 0
        var other = 0
        photos.forEach { photo ->
            when (category(photo)) {
                TimelineFoldedSubfilter.Screenshots -> screenshots++
                TimelineFoldedSubfilter.DocumentsAndIds -> documents++
                TimelineFoldedSubfilter.Receipts -> receipts++
                TimelineFoldedSubfilter.Other -> other++
                TimelineFoldedSubfilter.All -> Unit
            }
        }
        // all is the input size, so it equals the sum of the four category counts; an empty list
        // yields all zeros.
        return TimelineFoldedSubfilterCounts(
            all = photos.size,
            screenshots = screenshots,
            documentsAndIds = documents,
            receipts = receipts,
            other = other,
        )
    }
}
