package com.sysatra.feature.people

import com.sysatra.feature.common.PhotoGridCellData
import com.sysatra.feature.common.PhotoGridSection

/** Maps person photo rows into shared [PhotoGridSection]s. */

fun PersonPhotoItem.toPhotoGridCellData(
    highlightIds: Set<Long> = emptySet(),
): PhotoGridCellData = PhotoGridCellData(
    mediaId = mediaId,
    uri = uri,
    isHighlighted = mediaId in highlightIds,
)

/**
 * Every photo goes into a single section with a blank date label, in list order.
 */
fun List<PersonPhotoItem>.toPhotoGridSection(
    highlightIds: Set<Long> = emptySet(),
): PhotoGridSection = PhotoGridSection(
    dateLabel = "",
    photos = map { it.toPhotoGridCellData(highlightIds) },
)
