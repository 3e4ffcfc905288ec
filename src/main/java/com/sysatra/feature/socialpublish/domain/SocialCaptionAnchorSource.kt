/*
 * Enumerates the two caption anchor kinds; each serializes as the lowercase name also held in
 * wireValue.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SocialCaptionAnchorSource(val wireValue: String) {
    @SerialName("body")
    BODY("body"),

    @SerialName("quote")
    QUOTE("quote")
}
