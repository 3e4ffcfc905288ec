package com.sysatra.feature.socialpublish.memoir.domain

/** Flattens year groups into poster items: each year's header followed by its rows, in order. */
object TimelinePosterContentBuilder {
    fun items(groups: List<TimelinePosterYearGroup>, unplacedLabel: String): List<TimelinePosterContentItem> =
        groups.flatMap { group ->
            listOf<TimelinePosterContentItem>(TimelinePosterContentItem.YearHeader(group.year)) +
                group.rows.map { TimelinePosterContentItem.Row(TimelinePosterRowModel.make(it, unplacedLabel)) }
        }
}
