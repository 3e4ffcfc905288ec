/*
 * Holds the three show/hide flags returned by TimelineTopBannerPriority.visibility.
 */
package com.sysatra.feature.socialpublish.memoir.domain

data class TimelineTopBannerVisibility(
    val showsMemoirGenerate: Boolean,
    val showsScreenshotStitch: Boolean,
    val showsSocialWeakSuggest: Boolean,
)
