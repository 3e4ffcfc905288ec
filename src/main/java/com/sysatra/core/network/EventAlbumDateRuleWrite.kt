/*
 * Serializable write payload for a date rule, mapping each camelCase property to the snake_case
 * JSON key named in its SerialName.
 */
package com.sysatra.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the two window bounds are nullable, so either may be null; every other field must be given.
 */
@Serializable
data class EventAlbumDateRuleWrite(
    @SerialName("is_enabled") val isEnabled: Boolean,
    @SerialName("window_start_ms") val windowStartMs: Long?,
    @SerialName("window_end_ms") val windowEndMs: Long?,
    @SerialName("if_missing") val ifMissing: Boolean,
    @SerialName("mutation_id") val mutationId: String,
)
