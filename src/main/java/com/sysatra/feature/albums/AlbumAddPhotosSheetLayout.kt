/*
 * Holds the sheet's layout constants; its height is the screen height minus TopGapDp, floored at
 * four fifths, so 600dp gives max(512, 480) = 512.
 */
package com.sysatra.feature.albums

import kotlin.ranges.coerceAtLeast

internal object AlbumAddPhotosSheetLayout {
    const val TopGapDp = 88
    const val TopSwipeThresholdDp = 56

    const val PreviewDismissDragPx = 120f
    const val CancelBalanceWidthDp = 72

    fun sheetHeightDp(screenHeightDp: Int): Int =
        (screenHeightDp - TopGapDp).coerceAtLeast(screenHeightDp * 4 / 5)
}
