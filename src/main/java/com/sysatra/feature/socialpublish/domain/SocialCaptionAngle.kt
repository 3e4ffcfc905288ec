/*
 * Serializable set of five caption angles, encoded by constant name since none carries a
 * SerialName.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable

@Serializable
enum class SocialCaptionAngle {
    AUTO,
    CONTRAST,
    SUSPENSE,
    DETAIL,
    LISTICLE,
}
