/*
 * Holds the inputs of a longform generation request, serialized with kotlinx under snake_case JSON
 * keys.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only batchContext is required; the other fields default to null, and topic keeps its own name as
 * its key.
 */
@Serializable
data class LongformGenerateRequest(
    @SerialName("batch_context")
    val batchContext: PhotoBatchCaptionContext,
    @SerialName("style_profile_tone_only")
    val styleProfileToneOnly: String? = null,
    @SerialName("negative_style_constraints")
    val negativeStyleConstraints: List<String>? = null,
    val topic: String? = null,
)
