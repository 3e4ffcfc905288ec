/*
 * Records the inputs of one album description generation as a kotlinx-serializable value, mapping
 * three properties to snake_case JSON keys.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property except clientGenerationId has a null default, so decoding needs only
 * client_generation_id and fails when that key is absent.
 */
@Serializable
data class AlbumDescriptionGenerationSnapshotDto(
    val tone: String? = null,
    val length: String? = null,
    @SerialName("persona_id") val personaId: String? = null,
    val facts: AlbumDescriptionFactsDto? = null,
    val rules: AlbumDescriptionRulesDto? = null,
    @SerialName("poster_lead") val posterLead: String? = null,
    @SerialName("client_generation_id") val clientGenerationId: String,
)
