/*
 * Serializable options read from the snake_case JSON keys date_window, people_text and
 * include_screenshots.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so an omitted key decodes as null.
 */
@Serializable
data class AlbumDescriptionEventCollectDto(
    @SerialName("date_window") val dateWindow: String? = null,
    @SerialName("people_text") val peopleText: String? = null,
    @SerialName("include_screenshots") val includeScreenshots: Boolean? = null,
)
