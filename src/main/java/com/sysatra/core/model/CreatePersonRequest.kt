/*
 * Serializable request body for creating a person, mapping Kotlin properties to snake_case JSON
 * keys through SerialName.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only displayName and shared have no default value, so decoding JSON that lacks either of them
 * fails.
 */
@Serializable
data class CreatePersonRequest(
    @SerialName("display_name") val displayName: String,
    @SerialName("centroid_b64") val centroidB64: String? = null,
    @SerialName("centroid_model") val centroidModel: String? = null,
    val shared: Boolean,
    @SerialName("exemplars_b64") val exemplarsB64: List<String>? = null,
)
