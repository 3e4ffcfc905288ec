/*
 * Turns a PlaceCoverageReport into separate readiness for GPS metadata, content analysis and place
 * work, plus Boolean ready checks built on those statuses. GPS and content use the same check
 * order. An unknown denominator, or a missing or mismatched sub-report, gives Unknown. A known
 * empty library gives Satisfied. A running job that is not yet satisfied gives InProgress. Place
 * readiness is built on top of GPS readiness.
 */
package com.sysatra.feature.common

object PlaceCoverageEvaluator {
    /** 分项状态，避免 Unknown 与「部分满足」混用。 */
    fun gpsStatus(report: PlaceCoverageReport): PlaceCoverageReadiness {
        if (report.isDenominatorUnknown) {
            return PlaceCoverageReadiness.Unknown
        }
        if (report.isKnownEmpty) {
            return PlaceCoverageReadiness.Satisfied
        }
        val metadata = report.metadata ?: return PlaceCoverageReadiness.Unknown
        // A metadata total that differs from the report's total is treated as out of date. For
        // example, 120 against 125 yields Unknown instead of a verdict.
        if (metadata.accessibleTotal != report.accessibleTotal) {
            return PlaceCoverageReadiness.Unknown
        }
        if (report.metadataRunning && !metadata.isSatisfied) {
            return PlaceCoverageReadiness.InProgress
        }
        return if (metadata.isSatisfied) {
            PlaceCoverageReadiness.Satisfied
        } else {
            PlaceCoverageReadiness.Unsatisfied
        }
    }

    fun contentStatus(report: PlaceCoverageReport): PlaceCoverageReadiness {
        if (report.isDenominatorUnknown) {
            return PlaceCoverageReadiness.Unknown
        }
        if (report.isKnownEmpty) {
            return PlaceCoverageReadiness.Satisfied
        }
        val content = report.content ?: return PlaceCoverageReadiness.Unknown
        if (content.accessibleTotal != report.accessibleTotal) {
            return PlaceCoverageReadiness.Unknown
        }
        if (report.contentRunning && !content.isSatisfied) {
            return PlaceCoverageReadiness.InProgress
        }
        return if (content.isSatisfied) {
            PlaceCoverageReadiness.Satisfied
        } else {
            PlaceCoverageReadiness.Unsatisfied
        }
    }

    fun placeStatus(report: PlaceCoverageReport): PlaceCoverageReadiness {
        val gps = gpsStatus(report)
        // Any GPS result other than Satisfied is passed through unchanged, so place status can
        // never be better than GPS status.
        if (gps != PlaceCoverageReadiness.Satisfied) {
            return gps
        }
        if (report.placeWork.hasUnknownRead) {
            return PlaceCoverageReadiness.Unknown
        }
        // A null pending count is treated as zero.
        if ((report.placeWork.footprintClassificationPending ?: 0) > 0) {
            return PlaceCoverageReadiness.Unsatisfied
        }
        return if (report.placeWork.isDrained) {
            PlaceCoverageReadiness.Satisfied
        } else {
            PlaceCoverageReadiness.Unsatisfied
        }
    }

    /** GPS 覆盖率已满足。 */
    fun gpsReady(report: PlaceCoverageReport): Boolean = gpsStatus(report) == PlaceCoverageReadiness.Satisfied

    fun locationReadingComplete(report: PlaceCoverageReport): Boolean {
        // Unlike gpsStatus, this has no shortcut for an empty library and ignores metadataRunning.
        // A zero metadata total or a null report total yields false.
        val metadata = report.metadata ?: return false
        return (report.accessibleTotal != null &&
            metadata.accessibleTotal > 0 &&
            metadata.accessibleTotal == report.accessibleTotal &&
            metadata.isSatisfied)
    }

    fun placeReady(report: PlaceCoverageReport): Boolean = placeStatus(report) == PlaceCoverageReadiness.Satisfied

    /** 内容分析就绪：按参与媒体的内容覆盖率判断。 */
    fun contentReady(report: PlaceCoverageReport): Boolean = contentStatus(report) == PlaceCoverageReadiness.Satisfied
}
