/*
 * Holds one coverage reading: an optional count of accessible items, per-stage coverage, and flags
 * for running stages; a null count means the denominator is unknown.
 */
package com.sysatra.feature.common

data class PlaceCoverageReport(
    val accessibleTotal: Int? = null,
    val metadata: MetadataCoverage? = null,
    val content: ContentCoverage? = null,
    val placeWork: PlaceWorkCoverage = PlaceWorkCoverage(),
    val enhancement: LibraryEnhancementCoverage? = null,
    val metadataRunning: Boolean = false,
    val contentRunning: Boolean = false,
) {
    val isDenominatorUnknown: Boolean
        get() = accessibleTotal == null

    val isKnownEmpty: Boolean
        get() = accessibleTotal == 0

    companion object {
        /**
         * The all-defaults report, with no total, no stage coverage, empty place work and nothing
         * running.
         */
        val Unreconciled = PlaceCoverageReport()
    }
}
