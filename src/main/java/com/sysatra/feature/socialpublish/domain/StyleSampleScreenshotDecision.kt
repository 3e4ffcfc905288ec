package com.sysatra.feature.socialpublish.domain

/** Full screenshot decision: the placement plus the matched platform or the exclusion reason. */
data class StyleSampleScreenshotDecision(
    val placement: StyleSampleScreenshotPlacement,
    val platform: StyleSampleSourcePlatform? = null,
    val excludeReason: StyleSampleExcludeReason? = null,
)
