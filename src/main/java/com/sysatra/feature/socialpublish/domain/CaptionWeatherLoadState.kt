/*
 * Serializes caption weather loading progress as four lowercase strings: idle, loading, resolved
 * and unavailable.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CaptionWeatherLoadState {
    @SerialName("idle") IDLE,
    @SerialName("loading") LOADING,
    @SerialName("resolved") RESOLVED,
    @SerialName("unavailable") UNAVAILABLE,
}
