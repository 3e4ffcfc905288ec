/*
 * Serializable carrier for fingerprint ids, read from the snake_case fingerprint_ids JSON key.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent fingerprint_ids key decodes to an empty list instead of failing.
 */
@Serializable
public data class AlbumPersonFilterResponse(
    @SerialName("fingerprint_ids")
    val fingerprintIds: List<String> = emptyList(),
)
