/*
 * Serializable request body for generating an album description, with a required title and client
 * generation id, plus optional hint, tone, length, persona, facts and rules.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null and may be missing from the JSON, but title and
 * clientGenerationId have no default, so decoding fails without them; persona and generation ids
 * use snake_case keys.
 */
@Serializable
data class AlbumDescriptionGenerateRequest(
    val title: String,
    val hint: String? = null,
    val tone: String? = null,
    val length: String? = null,
    @SerialName("persona_id") val personaId: String? = null,
    @SerialName("persona_prompt") val personaPrompt: String? = null,
    val facts: AlbumDescriptionFactsDto? = null,
    val rules: AlbumDescriptionRulesDto? = null,
    @SerialName("client_generation_id") val clientGenerationId: String,
)
