/*
 * Describes one draft stop read with kotlinx.serialization; only source_key, lat and lng must be
 * present.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing name or kind decodes as an empty string; other optional fields decode as null.
 */
@Serializable
data class WishlistAiDraftStopDto(
    @SerialName("source_key") val sourceKey: String,
    val name: String = "",
    val address: String? = null,
    val type: String? = null,
    val lat: Double,
    val lng: Double,
    val kind: String = "",
    val blurb: String? = null,
    val city: String? = null,
    val province: String? = null,
    @SerialName("cluster_id") val clusterId: String? = null,
)
