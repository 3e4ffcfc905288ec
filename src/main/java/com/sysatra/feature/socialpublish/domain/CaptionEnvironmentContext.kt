/*
 * Serializable weather context for a caption with snake_case JSON keys; only the summary is
 * required when decoding.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CaptionEnvironmentContext(
    @SerialName("weather_summary")
    val weatherSummary: String,
    @SerialName("weather_confidence")
    val weatherConfidence: CaptionContextConfidence = CaptionContextConfidence.INFERRED,
    @SerialName("weather_snapshot_id")
    val weatherSnapshotId: String? = null,
)
