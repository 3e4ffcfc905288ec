/*
 * Caption detail levels, each with a wire string equal to its @SerialName. fromWire compares the
 * raw string exactly and case-sensitively against those strings.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SocialCaptionDetailLevel(val wireValue: String) {
    @SerialName("abstract")
    ABSTRACT("abstract"),

    @SerialName("light")
    LIGHT("light"),

    @SerialName("documentary")
    DOCUMENTARY("documentary"),
    ;

    companion object {
        /** 未知或缺失的值回落为 LIGHT。 */
        fun fromWire(raw: String?): SocialCaptionDetailLevel =
            entries.firstOrNull { it.wireValue == raw } ?: LIGHT
    }
}
