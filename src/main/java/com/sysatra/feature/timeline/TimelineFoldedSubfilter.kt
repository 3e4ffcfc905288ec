package com.sysatra.feature.timeline

/**
 * Folded-media content-kind subfilter.
 */
enum class TimelineFoldedSubfilter {
    All,
    Screenshots,
    DocumentsAndIds,
    Receipts,
    Other,
    ;

    companion object {
        /**
         * This lists every case, so normalizeForCurrentProduct currently returns its input
         * unchanged.
         */
        fun visibleCases(): List<TimelineFoldedSubfilter> = listOf(
            All,
            Screenshots,
            DocumentsAndIds,
            Receipts,
            Other,
        )

        /** Falls back to [All] for cases that are not visible. */
        fun normalizeForCurrentProduct(raw: TimelineFoldedSubfilter): TimelineFoldedSubfilter =
            if (raw in visibleCases()) raw else All
    }
}
