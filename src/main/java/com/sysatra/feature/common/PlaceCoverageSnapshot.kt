/*
 * Read-only view over one PlaceCoverageReport that turns its nullable counts into plain numbers,
 * defaulting anything missing to zero, and forwards readiness checks to PlaceCoverageEvaluator.
 */
package com.sysatra.feature.common

data class PlaceCoverageSnapshot(
    val report: PlaceCoverageReport = PlaceCoverageReport.Unreconciled,
) {
    val metadataRunning: Boolean
        get() = report.metadataRunning

    val metadataConfirmed: Int
        get() = report.metadata?.confirmed ?: 0

    /**
     * Uses the metadata stage's own total first, then the report's total, and falls back to 0.
     */
    val metadataTotal: Int
        get() = report.metadata?.accessibleTotal ?: report.accessibleTotal ?: 0

    val metadataNoGps: Int
        get() = report.metadata?.noGps ?: 0

    /**
     * With no stored pending count, it is derived from the totals: total 10 with 7 confirmed gives
     * 3, and it never goes below 0.
     */
    val metadataPending: Int
        get() = report.metadata?.pending ?: (metadataTotal - metadataConfirmed).coerceAtLeast(0)

    val isPartialIndexedCoverage: Boolean
        get() = metadataRunning && metadataConfirmed > 0 && metadataPending > 0

    val gpsReady: Boolean
        get() = PlaceCoverageEvaluator.gpsReady(report)

    val placeReady: Boolean
        get() = PlaceCoverageEvaluator.placeReady(report)

    val contentReady: Boolean
        get() = PlaceCoverageEvaluator.contentReady(report)

    val geocodePending: Int
        get() = report.placeWork.geocodePending ?: 0

    val geocodeInFlight: Boolean
        get() = (report.placeWork.geocodeInFlight ?: 0) > 0
}
