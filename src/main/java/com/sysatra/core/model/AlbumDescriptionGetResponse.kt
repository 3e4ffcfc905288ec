/*
 * Serializable album description response: an absent text becomes empty, while absent meta and
 * updated_at become null.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AlbumDescriptionGetResponse(
    val text: String = "",
    val meta: AlbumDescriptionMetaDto? = null,
    @SerialName("updated_at") val updatedAt: String? = null
)
