/*
 * Serializable visit record whose poiId and visitedAt map to snake_case keys; absent fields take
 * their defaults.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MyCityVisitResponse(
    @SerialName("poi_id") val poiId: String = "",
    @SerialName("visited_at") val visitedAt: String = "",
    val source: String = ""
)
