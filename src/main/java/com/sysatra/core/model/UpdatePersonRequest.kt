/*
 * Serializable person-update body whose JSON keys are snake_case through SerialName.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a caller can set any subset of them.
 */
@Serializable
data class UpdatePersonRequest(
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("centroid_b64") val centroidB64: String? = null,
    @SerialName("centroid_model") val centroidModel: String? = null,
    val shared: Boolean? = null,
    @SerialName("exemplars_b64") val exemplarsB64: List<String>? = null,
)
