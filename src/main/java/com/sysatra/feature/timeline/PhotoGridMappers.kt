/*
 * Converts timeline models into the shared photo grid's cell and section types, and a grid hero
 * origin into a viewer hero origin. The list mapper picks a title for each section and hands off
 * to the section mapper, which maps every photo through the cell mapper. Badge suppression flows
 * down through each layer unchanged.
 */
package com.sysatra.feature.timeline

import com.sysatra.feature.common.PhotoGridCellData
import com.sysatra.feature.common.PhotoGridHeroOrigin
import com.sysatra.feature.common.PhotoGridSection

fun TimelinePhoto.toPhotoGridCellData(
    suppressPrintedBadge: Boolean = false,
    duplicatePositions: Map<Long, Pair<Int, Int>> = emptyMap(),
): PhotoGridCellData {
    // The printing badge wins over the printed badge.
    val showPrintingBadge = !suppressPrintedBadge && isPrintingInProgress && printedAtMillis == null
    // A printed timestamp is required here, while the printing badge requires it to be null. The
    // two badges therefore never show together. For example, printing in progress with
    // printedAtMillis = 5 gives printing false and printed true.
    val showPrintedBadge = !suppressPrintedBadge && printedAtMillis != null && !showPrintingBadge
    // Looked up by photo id; a photo absent from the map gets a null duplicate index, and only the
    // pair's first value is used.
    val duplicate = duplicatePositions[id]
    return PhotoGridCellData(
        id = id,
        uri = uri,
        contentDescription = displayName,
        duplicateCountInGroup = duplicateCountInGroup,
        duplicateIndexInGroup = duplicate?.first,
        burstCountInGroup = burstCountInGroup,
        isVideo = isVideo || contentKind == PhotoContentKind.Video,
        durationMs = durationMs,
        isLivePhoto = isLivePhoto && !isVideo && contentKind != PhotoContentKind.Video,
        isFavorite = isFavorite,
        showsPrintingBadge = showPrintingBadge,
        showsPrintedBadge = showPrintedBadge,
    )
}

fun TimelineSection.toPhotoGridSection(
    suppressPrintedBadge: Boolean = false,
    duplicatePositions: Map<Long, Pair<Int, Int>> = emptyMap(),
    localizedTitle: String? = null,
): PhotoGridSection {
    // A non-null localized title replaces the section's own title.
    val resolvedTitle = localizedTitle ?: title
    return PhotoGridSection(
        title = resolvedTitle,
        items = photos.map { photo ->
            photo.toPhotoGridCellData(
                suppressPrintedBadge = suppressPrintedBadge,
                duplicatePositions = duplicatePositions,
            )
        },
    )
}

fun List<TimelineSection>.toPhotoGridSections(
    suppressPrintedBadge: Boolean = false,
    chip: TimelineLibraryChip = TimelineLibraryChip.All,
    flatVideoTitle: String? = null,
): List<PhotoGridSection> {
    return map { section ->
        val localizedTitle = when {
            // Only this exact title is swapped for flatVideoTitle; if that is null, the section
            // keeps its raw title.
            section.title == "__flat_video__" -> flatVideoTitle
            else -> null
        }
        section.toPhotoGridSection(
            suppressPrintedBadge = suppressPrintedBadge,
            localizedTitle = localizedTitle,
        )
    }
}

fun PhotoGridHeroOrigin.toPhotoViewerHeroOrigin(): PhotoViewerHeroOrigin {
    // Only the bounds are carried across.
    return PhotoViewerHeroOrigin(bounds = bounds)
}
