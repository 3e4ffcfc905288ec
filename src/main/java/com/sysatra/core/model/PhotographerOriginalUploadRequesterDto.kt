/*
 * Serializable requester record binding user_id and display_name, each defaulting to an empty
 * string when the key is missing.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PhotographerOriginalUploadRequesterDto(
    @SerialName("user_id") val userId: String = "",
    @SerialName("display_name") val displayName: String = "",
)
