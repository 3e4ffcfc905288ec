/*
 * Describes one selected stop as a serializable value; optional fields default to null when the
 * input omits them.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three ids use snake_case JSON keys; decoding fails if clusterId, sourceKey, name, lat or lng is
 * missing.
 */
@Serializable
data class WishlistAiDraftSelectedStop(
    @SerialName("cluster_id")
    val clusterId: String,
    @SerialName("source_key")
    val sourceKey: String,
    @SerialName("poi_id")
    val poiId: String? = null,
    val name: String,
    val address: String? = null,
    val type: String? = null,
    val lat: Double,
    val lng: Double,
    val province: String? = null,
    val city: String? = null
)
