/*
 * Sketch billing mode, serialized as lowercase "free" or "paid" through kotlinx.serialization.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CharacterSketchMode {
    @SerialName("free")
    Free,

    @SerialName("paid")
    Paid,
}
