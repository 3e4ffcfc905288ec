/*
 * Pairs a caption freshness tier with a temporal mode.
 */
package com.sysatra.feature.socialpublish.domain

data class CaptionBatchTemporalContext(
    val tier: CaptionFreshnessTier,
    val mode: CaptionTemporalMode,
)
