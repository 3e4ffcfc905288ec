/*
 * Carries one place's source key, name and optional nullable coordinates, each defaulted when
 * missing from JSON.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PoiIdentityItemRequest(
    @SerialName("source_key") val sourceKey: String = "",
    val name: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
)
