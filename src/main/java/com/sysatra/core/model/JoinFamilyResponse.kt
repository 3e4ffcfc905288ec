/*
 * Decodes a joined family's id, name and JSON member_count field into memberCount.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JoinFamilyResponse(
    val id: String,
    val name: String,
    @SerialName("member_count")
    val memberCount: Int,
)
