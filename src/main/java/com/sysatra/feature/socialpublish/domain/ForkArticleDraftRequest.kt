/*
 * Request body naming a target preset and whether to regenerate text, serialized under snake_case
 * keys.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ForkArticleDraftRequest(
    @SerialName("target_preset") val targetPreset: String,
    @SerialName("regenerate_text") val regenerateText: Boolean
)
