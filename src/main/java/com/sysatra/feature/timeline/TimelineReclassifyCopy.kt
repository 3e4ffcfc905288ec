/*
 * Maps reclassify UI text to string resources: fixed ids for the menu entry and the done message,
 * and an action label chosen per chip.
 */
package com.sysatra.feature.timeline

internal object TimelineReclassifyCopy {
    fun menuRes(): Int = R.string.timeline_reclassify

    /**
     * Four chips have their own reclassify strings. Any other chip reuses its normal title from
     * TimelineLibraryChipCopy.
     */
    fun actionRes(chip: TimelineLibraryChip): Int =
        when (chip) {
            TimelineLibraryChip.Photos ->
                R.string.timeline_reclassify_photos
            TimelineLibraryChip.Screenshots ->
                R.string.timeline_reclassify_screenshots
            TimelineLibraryChip.DocumentsAndIDs ->
                R.string.timeline_reclassify_documents
            TimelineLibraryChip.LowQuality ->
                R.string.timeline_reclassify_low_quality
            else -> TimelineLibraryChipCopy.titleRes(chip)
        }

    fun doneRes(): Int = R.string.timeline_reclassify_done
}
