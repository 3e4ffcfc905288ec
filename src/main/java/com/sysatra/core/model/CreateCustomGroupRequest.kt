/*
 * Serializable group-creation request; only name is required, and group_type defaults to custom.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateCustomGroupRequest(
    val name: String,
    @SerialName("group_type") val groupType: String = "custom",
)
