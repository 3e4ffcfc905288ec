package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Per-photo metadata sent with a grouping extract request; fields the photo lacks stay null.
 */
@Serializable
data class LongformGroupingPhotoMeta(
    @SerialName("captured_at") val capturedAt: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    @SerialName("place") val placeName: String? = null,
)
