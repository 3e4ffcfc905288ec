/*
 * Serializable tag pairing a person id with a display name, mapped to snake_case JSON keys.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * person_id must be present when decoding, while a missing display_name becomes an empty string.
 */
@Serializable
public data class AlbumPersonTagDto(
    @SerialName("person_id")
    val personId: String,
    @SerialName("display_name")
    val displayName: String = "",
)
