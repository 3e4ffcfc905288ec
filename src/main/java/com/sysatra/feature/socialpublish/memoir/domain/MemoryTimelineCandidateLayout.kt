/*
 * Chooses a column count and a square thumbnail side for a media grid, working from the width left
 * after page padding, the axis and the axis gap. Callers pass a screen width to metricsForScreen,
 * or a content width directly to metrics. Metrics also derives the page size from its column count
 * via MemoryTimelineCandidatePages.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import kotlin.math.max

/**
 * Thumb-first 4-6 column media grid.
 */
object MemoryTimelineCandidateLayout {
    const val minColumns = 4
    const val preferredColumns = 5
    const val maxColumns = 6
    const val photoSpacing = 6f
    const val minimumComfortableThumbSide = 48f
    const val spaciousThumbSide = 68f
    const val pageHorizontalPadding = 20f
    const val axisWidth = 20f
    const val contentAxisGap = 10f

    data class Metrics(
        val columnsPerRow: Int,
        val thumbSide: Float,
    ) {
        val pageSize: Int get() = MemoryTimelineCandidatePages.pageSize(columnsPerRow)
    }

    /**
     * This subtracts 20 × 2 + 20 + 10 = 70. For example, a 390-wide screen leaves 320, and the
     * result is clamped at 0.
     */
    fun contentColumnWidth(screenWidth: Float): Float =
        max(0f, screenWidth - pageHorizontalPadding * 2f - axisWidth - contentAxisGap)

    fun thumbSide(
        availableWidth: Float,
        columns: Int,
    ): Float {
        if (columns <= 0) return 0f
        // Spacing is counted only between columns. For example, a width of 320 with 5 columns
        // gives (320 − 24) / 5 = 59.2.
        return max(0f, (availableWidth - photoSpacing * max(0, columns - 1)) / columns)
    }

    fun metrics(
        availableWidth: Float,
    ): Metrics {
        val fivePer = thumbSide(availableWidth, preferredColumns)
        if (fivePer < minimumComfortableThumbSide) {
            // Only 4 columns is tried here. If even 4 columns give thumbs under 48, the result is
            // still 4 columns with the smaller thumb.
            for (c in minColumns downTo minColumns) {
                val thumb = thumbSide(availableWidth, c)
                if (thumb >= minimumComfortableThumbSide) return Metrics(c, thumb)
            }
            return Metrics(minColumns, thumbSide(availableWidth, minColumns))
        }
        // When five columns reach 68, six columns are kept if their thumbs stay at 48 or more. For
        // example, width 400 gives 75.2 for five columns and about 61.7 for six, so the result is
        // six.
        if (fivePer >= spaciousThumbSide) {
            var bestColumns = preferredColumns
            for (c in minColumns + 2..maxColumns) {
                val thumb = thumbSide(availableWidth, c)
                if (thumb >= minimumComfortableThumbSide) bestColumns = c else break
            }
            return Metrics(bestColumns, thumbSide(availableWidth, bestColumns))
        }
        return Metrics(preferredColumns, fivePer)
    }

    fun metricsForScreen(screenWidth: Float): Metrics =
        metrics(contentColumnWidth(screenWidth))
}
