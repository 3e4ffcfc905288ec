/*
 * Serializable style example that pairs text with a raw archetype value, named archetype_raw in
 * JSON.
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StyleExampleDTO(
    val text: String,
    @SerialName("archetype_raw") val archetypeRaw: String
)
