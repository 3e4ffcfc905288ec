/*
 * Carries the visibility flags for the AI rule sheet and the review sheet together.
 */
package com.sysatra.feature.albums

data class AlbumAiReviewOpenResult(
    val showAiRuleSheet: Boolean,
    val showAiReviewSheet: Boolean,
)
