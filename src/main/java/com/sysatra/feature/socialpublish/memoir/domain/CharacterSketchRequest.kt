/*
 * Serializable payload that pairs a sketch summary with an optional mode and an optional
 * client_generation_id, both null by default.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CharacterSketchRequest(
    val summary: CharacterSketchSummary,
    val mode: CharacterSketchMode? = null,
    @SerialName("client_generation_id") val clientGenerationId: String? = null,
)
