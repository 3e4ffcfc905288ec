/*
 * Serializable result of storing an album description, holding its text and an optional update
 * time.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing updated_at key decodes to null.
 */
@Serializable
public data class AlbumDescriptionPutResponse(
    public val text: String,
    @SerialName("updated_at")
    public val updatedAt: String? = null,
)
