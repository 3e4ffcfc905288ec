/*
 * Fun levels numbered 0 to 2; serialization writes constant names, not wireValue.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable

@Serializable
enum class SocialCaptionFunLevel(val wireValue: Int) {
    STABLE(0),
    BALANCED(1),
    PLAYFUL(2),
}
