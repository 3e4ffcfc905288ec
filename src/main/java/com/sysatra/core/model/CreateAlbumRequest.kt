/*
 * Serializable request body for creating an album, with default type and visibility and optional
 * id, fingerprint and person tags under snake_case JSON keys.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, only title is required; any other absent field takes the default declared here.
 */
@Serializable
data class CreateAlbumRequest(
    val title: String,
    val type: String = "user",
    val visibility: String = "family",
    @SerialName("id")
    val albumId: String? = null,
    @SerialName("initial_fingerprint_id")
    val initialFingerprintId: String? = null,
    @SerialName("person_tags")
    val personTags: List<PublishPersonTagItemDto>? = null,
)
