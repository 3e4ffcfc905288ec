/*
 * Translates older folded and photo subfilter values into the current library chips, returning
 * null where no chip corresponds.
 */
package com.sysatra.feature.timeline

internal object TimelineLibraryChipLegacyMapping {
    fun fromFoldedSubfilter(subfilter: TimelineFoldedSubfilter): TimelineLibraryChip? =
        when (subfilter) {
            TimelineFoldedSubfilter.All -> TimelineLibraryChip.All
            TimelineFoldedSubfilter.Screenshots -> TimelineLibraryChip.Screenshots
            // DocumentsAndIds and Receipts both fold into the single DocumentsAndIDs chip, so this
            // mapping cannot be reversed.
            TimelineFoldedSubfilter.DocumentsAndIds,
            TimelineFoldedSubfilter.Receipts,
            -> TimelineLibraryChip.DocumentsAndIDs
            TimelineFoldedSubfilter.Other -> null
        }

    fun fromPhotoSubfilter(subfilter: TimelinePhotoSubfilter): TimelineLibraryChip? =
        when (subfilter) {
            TimelinePhotoSubfilter.All -> TimelineLibraryChip.All
            TimelinePhotoSubfilter.Duplicates -> TimelineLibraryChip.Duplicates
            TimelinePhotoSubfilter.Published -> TimelineLibraryChip.Published
            TimelinePhotoSubfilter.QualityLimited -> TimelineLibraryChip.LowQuality
            // Publish and print workflow subfilters have no chip and give null, as Other does
            // above; callers must handle the missing chip.
            TimelinePhotoSubfilter.ReadyToPublish,
            TimelinePhotoSubfilter.ReadyToPrint,
            TimelinePhotoSubfilter.Printed,
            -> null
        }
}
