/*
 * Holds a batch's review type with optional weather environment, capture summary and capture
 * confidence, each null when absent or excluded.
 */
package com.sysatra.feature.socialpublish.service.weather

import com.sysatra.feature.socialpublish.domain.CaptionContextConfidence
import com.sysatra.feature.socialpublish.domain.CaptionEnvironmentContext

data class BatchCaptionEnvironment(
    val reviewType: String,
    val environment: CaptionEnvironmentContext? = null,
    val captureSummary: String? = null,
    val captureConfidence: CaptionContextConfidence? = null,
)
