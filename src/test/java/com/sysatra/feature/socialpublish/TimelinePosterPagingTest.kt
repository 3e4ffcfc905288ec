/*
 * Turns year groups into content items with TimelinePosterContentBuilder, then packs the item
 * heights into sheets with TimelinePosterSheetPacker. The packing uses the layout's header,
 * map-section and footer heights, the Moments mode's maximum sheet height, and each item's
 * keep-with-next flag. The test varies the first year's row count to force splits. It checks that
 * every item index appears once and in order, and that no sheet ends on a year header.
 */
package com.sysatra.feature.socialpublish

import com.sysatra.feature.socialpublish.memoir.domain.MemoryTimelineAxisRow
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterContentBuilder
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterContentItem
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterExportMode
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterLayout
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterSheetPacker
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterYearGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Poster export paging: every row lands on one sheet, in order, and a year heading never ends a sheet. */
class TimelinePosterPagingTest {

    /**
     * Each row has the same city and two photo refs, so rows differ only by id.
     */
    private fun row(id: String) = MemoryTimelineAxisRow(
        id = id,
        cityName = "Hangzhou",
        startDateMillis = 0L,
        endDateMillis = 0L,
        photoRefs = listOf("$id-a", "$id-b"),
        displayPhotoRefs = listOf("$id-a", "$id-b"),
    )

    private fun sheets(groups: List<TimelinePosterYearGroup>, mode: TimelinePosterExportMode): Pair<List<TimelinePosterContentItem>, List<List<Int>>> {
        val items = TimelinePosterContentBuilder.items(groups, "Unplaced")
        return items to TimelinePosterSheetPacker.pack(
            rowHeights = items.map { it.height },
            headerHeight = TimelinePosterLayout.headerHeight,
            firstPageExtraHeight = TimelinePosterLayout.mapSectionHeight,
            footerHeight = TimelinePosterLayout.footerHeight,
            maxSheetHeight = mode.maxSheetLogicalHeight,
            keepWithNext = items.map { it.keepWithNext },
        )
    }

    @Test
    fun yearHeadingStaysWithItsFirstRowOnEverySheetSplit() {
        var splitSeen = false
        // Trying 1 to 24 rows in the first year moves the second year's header to many different
        // offsets, so at least one run splits across sheets.
        for (firstYearRows in 1..24) {
            val groups = listOf(
                TimelinePosterYearGroup(2024, (1..firstYearRows).map { row("a$it") }),
                TimelinePosterYearGroup(2023, (1..3).map { row("b$it") }),
            )
            val (items, sheets) = sheets(groups, TimelinePosterExportMode.Moments)
            // Flattening the sheets must give exactly 0 to n-1 in order, so no item is dropped,
            // repeated or reordered.
            assertEquals(items.indices.toList(), sheets.flatten())
            sheets.forEach { sheet ->
                assertFalse(items[sheet.last()] is TimelinePosterContentItem.YearHeader)
            }
            if (sheets.size > 1) splitSeen = true
        }
        // Makes sure some run actually split; otherwise the header check above would pass without
        // testing anything.
        assertTrue(splitSeen)
    }
}
