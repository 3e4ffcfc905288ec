/*
 * Lists the photo subfilter chips and which ones the product shows. The print flag picks one of
 * two five-item lists. normalizeForCurrentProduct maps a stored value outside that list to the
 * flag's default chip.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.common.PrintSurfaceFeature

enum class TimelinePhotoSubfilter {
    All,
    ReadyToPublish,
    Published,
    ReadyToPrint,
    Printed, QualityLimited,
    Duplicates,
    ;

    /**
     * These are the two publish chips, which appear in the visible list only when printing is off.
     */
    fun isPlaceholderSlot(): Boolean =
        this == ReadyToPublish || this == Published

    companion object {
        /**
         * With printing on, ReadyToPrint leads and both publish chips are dropped. With it off,
         * Printed and ReadyToPrint are dropped.
         */
        fun visibleCases(printEnabled: Boolean = PrintSurfaceFeature.isEnabled()): List<TimelinePhotoSubfilter> =
            if (printEnabled) {
                listOf(
                    ReadyToPrint,
                    All,
                    Printed,
                    QualityLimited,
                    Duplicates,
                )
            } else {
                listOf(
                    All,
                    ReadyToPublish,
                    Published,
                    QualityLimited,
                    Duplicates,
                )
            }

        fun defaultChip(printEnabled: Boolean = PrintSurfaceFeature.isEnabled()): TimelinePhotoSubfilter =
            if (printEnabled) ReadyToPrint else All

        /**
         * Example: Printed with printing off is not visible, so it becomes All.
         */
        fun normalizeForCurrentProduct(
            raw: TimelinePhotoSubfilter,
            printEnabled: Boolean = PrintSurfaceFeature.isEnabled(),
        ): TimelinePhotoSubfilter =
            if (raw in visibleCases(printEnabled)) raw else defaultChip(printEnabled)
    }
}
