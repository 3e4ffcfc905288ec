package com.sysatra.feature.socialpublish.memoir.domain

/**
 * One packable piece of a poster sheet. [height] is the logical height the renderer advances by;
 * a year header keeps with the row after it, so no sheet ends on a bare heading.
 */
sealed class TimelinePosterContentItem {
    abstract val height: Float
    abstract val keepWithNext: Boolean

    /** A year heading: 24 above the line, 40 from the line top to the next item. */
    data class YearHeader(val year: Int) : TimelinePosterContentItem() {
        override val height: Float get() = 64f
        override val keepWithNext: Boolean get() = true
    }

    data class Row(val model: TimelinePosterRowModel) : TimelinePosterContentItem() {
        override val height: Float get() = TimelinePosterLayout.rowHeight(model)
        override val keepWithNext: Boolean get() = false
    }
}
