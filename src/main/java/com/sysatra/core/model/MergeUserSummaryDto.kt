/*
 * Serializable summary of one user, with snake_case JSON keys; when a key is missing from the
 * input, the property falls back to null or false.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MergeUserSummaryDto(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("phone_masked") val phoneMasked: String? = null,
    @SerialName("has_family") val hasFamily: Boolean = false,
)
