package com.sysatra.feature.people

import com.sysatra.feature.common.PhotoGridCellData
import com.sysatra.feature.common.PhotoGridSection

/** Maps person photo rows into shared [PhotoGridSection]s. */

fun PersonPhotoItem.toPhotoGridCellData(
    highlightIds: Set<Long> = emptySet(),
): PhotoGridCellData = PhotoGridCellData(
    id = mediaId,
    uri = uri,
    isHighlighted = mediaId in highlightIds,
)

/**
 * Every photo goes into a single section with a blank title, in list order.
 */
fun List<PersonPhotoItem>.toPhotoGridSection(
    highlightIds: Set<Long> = emptySet(),
): PhotoGridSection = PhotoGridSection(
    title = "",
    items = map { it.toPhotoGridCellData(highlightIds) },
)
