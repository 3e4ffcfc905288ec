/*
 * Describes a free restore grant for kotlinx.serialization, mapping the snake_case JSON keys to
 * properties.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to an empty string or zero instead of
 * failing.
 */
@Serializable
data class RestoreFreeGrantSummaryDto(
    val id: String = "",
    val label: String = "",
    @SerialName("restore_2k_left") val restore2KLeft: Int = 0,
    @SerialName("restore_4k_left") val restore4KLeft: Int = 0,
    @SerialName("valid_until") val validUntil: String = "",
    val source: String = "",
)
