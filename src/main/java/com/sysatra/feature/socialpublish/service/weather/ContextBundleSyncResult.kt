/*
 * Carries a review type plus an optional capture summary, confidence and anchor. Both
 * prompt-inclusion flags default to false, so only reviewType is required.
 */
package com.sysatra.feature.socialpublish.service.weather

import com.sysatra.feature.socialpublish.domain.CaptionContextConfidence

data class ContextBundleSyncResult(
    val reviewType: String,
    val captureSummary: String? = null,
    val captureConfidence: CaptionContextConfidence? = null,
    val includesCaptureInPrompt: Boolean = false,
    val includesWeatherInPrompt: Boolean = false,
    val anchor: SessionEnvironmentAnchor? = null,
)
