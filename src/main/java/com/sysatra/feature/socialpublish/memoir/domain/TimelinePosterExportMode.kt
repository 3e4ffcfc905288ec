package com.sysatra.feature.socialpublish.memoir.domain

/**
 * How poster sheets are sized and encoded: album sheets prefer one tall page at full JPEG quality;
 * Moments sheets are capped to the safe pixel height and encoded by [TimelinePosterMomentsJPEG].
 */
enum class TimelinePosterExportMode(
    val maxSheetLogicalHeight: Float,
    val optimizesJPEGForMoments: Boolean,
) {
    Album(TimelinePosterSheetBudget.albumPreferSingleMaxLogicalHeight, false),
    Moments(TimelinePosterSheetBudget.maxSafeLogicalHeight, true),
}
