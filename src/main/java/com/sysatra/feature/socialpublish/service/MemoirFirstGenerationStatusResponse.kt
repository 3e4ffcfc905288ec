/*
 * Decoded status flag; a missing first_generation_used field reads as false.
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MemoirFirstGenerationStatusResponse(
    @SerialName("first_generation_used") val firstGenerationUsed: Boolean = false,
)
