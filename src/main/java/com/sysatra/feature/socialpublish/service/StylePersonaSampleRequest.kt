/*
 * Serializable request body whose fields map to snake_case JSON keys; maxChars has a Kotlin
 * default of 80.
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StylePersonaSampleRequest(
    @SerialName("seed_text") val seedText: String,
    @SerialName("persona_prompt") val personaPrompt: String,
    @SerialName("max_chars") val maxChars: Int = 80,
)
