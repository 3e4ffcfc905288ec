/*
 * Serializable candidate with text defaulting to empty and an optional posterLead read from JSON
 * key poster_lead.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AlbumDescriptionCandidateDto(
    val text: String = "",
    @SerialName("poster_lead") val posterLead: String? = null,
)
