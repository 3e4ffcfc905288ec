/*
 * Serializable result whose sketch_text is empty when the field is absent.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CharacterSketchResponse(
    @SerialName("sketch_text") val sketchText: String = "",
)
