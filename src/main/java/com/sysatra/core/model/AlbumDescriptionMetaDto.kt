/*
 * Carries metadata about how an album description was produced (tone, length, facts, rules, and
 * generation and edit details) as a kotlinx.serialization model whose multi-word properties map to
 * snake_case JSON keys.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so decoding accepts JSON that omits any of
 * these keys and leaves those properties null.
 */
@Serializable
data class AlbumDescriptionMetaDto(
    val tone: String? = null,
    val length: String? = null,
    val facts: AlbumDescriptionFactsDto? = null,
    val rules: AlbumDescriptionRulesDto? = null,
    @SerialName("poster_lead") val posterLead: String? = null,
    @SerialName("client_generation_id") val clientGenerationId: String? = null,
    @SerialName("generated_by") val generatedBy: String? = null,
    @SerialName("generated_at") val generatedAt: String? = null,
    @SerialName("edited_by_user") val editedByUser: Boolean? = null,
    @SerialName("edited_at") val editedAt: String? = null,
    @SerialName("persona_id") val personaId: String? = null,
)
