/*
 * Holds the serializable request for longform grouping extraction: an article style, photo
 * references, string-keyed photo payloads and metadata, and a session id.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each SerialName sets the snake_case JSON key, so renaming a Kotlin property leaves the wire
 * format unchanged.
 */
@Serializable
data class LongformGroupingExtractRequest(
    @SerialName("article_style") val articleStyle: String,
    @SerialName("photo_refs") val photoRefs: List<String>,
    @SerialName("photos") val photos: Map<String, LongformGroupingPhotoPayload>,
    @SerialName("photo_metadata") val photoMetadata: Map<String, LongformGroupingPhotoMeta>,
    @SerialName("session_id") val sessionId: String,
)
