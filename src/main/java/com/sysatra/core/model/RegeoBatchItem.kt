/*
 * Serializable point tagged with a cluster ID, read and written under the JSON key cluster_id.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegeoBatchItem(
    @SerialName("cluster_id") val clusterId: String,
    val latitude: Double,
    val longitude: Double,
)
