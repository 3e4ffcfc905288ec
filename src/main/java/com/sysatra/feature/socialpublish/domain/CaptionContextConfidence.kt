/*
 * Two-state confidence for caption context, serialized under the lowercase SerialName values
 * rather than the constant names.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CaptionContextConfidence {
    @SerialName("inferred")
    INFERRED,

    @SerialName("user_confirmed")
    USER_CONFIRMED,
}
