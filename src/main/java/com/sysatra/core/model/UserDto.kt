/*
 * Holds a user id and an optional display name, serialized under the display_name key.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    val id: String,
    @SerialName("display_name") val displayName: String? = null,
)
