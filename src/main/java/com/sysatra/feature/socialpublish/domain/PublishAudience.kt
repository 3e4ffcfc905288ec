/*
 * Defines the audience choices; each one serializes under its snake_case SerialName rather than
 * its enum name.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PublishAudience {
    @SerialName("self_journal")
    SELF_JOURNAL,

    @SerialName("friends")
    FRIENDS,

    @SerialName("public_share")
    PUBLIC_SHARE,
}
