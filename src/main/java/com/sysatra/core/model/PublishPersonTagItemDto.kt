/*
 * Serializable payload that pairs one fingerprint ID with its person IDs under snake_case keys.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PublishPersonTagItemDto(
    @SerialName("fingerprint_id") val fingerprintId: String,
    @SerialName("person_ids") val personIds: List<String>,
)
