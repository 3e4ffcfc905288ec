/*
 * Defines a kotlinx-serializable request body for a fingerprint group, mapping each property to a
 * snake_case JSON key.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only memberCount has a default, so input without member_count still decodes, while the other
 * three keys are required.
 */
@Serializable
data class PresentationGroupRequestDto(
    @SerialName("owner_burst_group_key")
    val ownerBurstGroupKey: String,
    @SerialName("representative_fingerprint_id")
    val representativeFingerprintId: String,
    @SerialName("member_fingerprint_ids")
    val memberFingerprintIds: List<String>,
    @SerialName("member_count")
    val memberCount: Int? = null,
)
