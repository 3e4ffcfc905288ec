/*
 * Carries earlier caption bodies under the JSON key previous_bodies, decoding to an empty list
 * when absent.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PoiReviewCaptionAntiRepeat(
    @SerialName("previous_bodies") val previousBodies: List<String> = emptyList(),
)
