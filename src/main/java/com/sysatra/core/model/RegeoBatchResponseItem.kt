/*
 * Serializable batch response entry: JSON cluster_id maps to clusterId, with a status and an
 * optional place.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegeoBatchResponseItem(
    @SerialName("cluster_id") val clusterId: String,
    val status: String,
    val place: RegeoSearchResponse? = null,
)
