package com.sysatra.feature.common

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

internal fun PhotoGridCellData.toThumbnailPrefetchItem(): ThumbnailPrefetchItem =
    ThumbnailPrefetchItem(
        id = this.id,
        mediaId = this.id,
        uri = this.uri,
        isVideo = this.isVideo,
        shareCrypto = this.shareCrypto,
        shareStableCacheKey = this.shareStableCacheKey,
    )

/**
 * Returns an inclusive index range. An empty list gives (0, -1), where first > last.
 */
internal fun prefetchIndexRange(
    minVisible: Int,
    maxVisible: Int,
    itemCount: Int,
    columns: Int,
    bufferRows: Int,
    scrollDelta: Int,
): PrefetchIndexRange {
    if (itemCount <= 0) return PrefetchIndexRange(0, -1)
    val bufferItems = bufferRows * columns
    // Two extra rows are added on the edge the list is scrolling towards.
    val forwardBuffer = if (scrollDelta > 0) bufferItems + (columns * 2) else bufferItems
    val leadRows = if (scrollDelta < 0) bufferItems + (columns * 2) else bufferItems
    val first = (minVisible - leadRows).coerceAtLeast(0)
    val last = (maxVisible + forwardBuffer).coerceAtMost(itemCount - 1)
    return PrefetchIndexRange(first, last)
}

/** Higher scroll velocity yields more buffer rows. */
internal fun bufferRowCountForScrollVelocity(scrollVelocityIndicesPerSecond: Float): Int =
    when {
        // The fling check comes first, so exactly 12 gets fast rows. Speeds strictly between 3 and
        // 12 get the default.
        scrollVelocityIndicesPerSecond >= ThumbnailPrefetchVelocityPolicy.flingThresholdIndicesPerSecond ->
            ThumbnailPrefetchVelocityPolicy.fastScrollBufferRows
        scrollVelocityIndicesPerSecond <= ThumbnailPrefetchVelocityPolicy.slowThresholdIndicesPerSecond ->
            ThumbnailPrefetchVelocityPolicy.slowScrollBufferRows
        else -> ThumbnailPrefetchVelocityPolicy.defaultBufferRows
    }
