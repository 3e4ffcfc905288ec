/*
 * Three caption style variants; each pairs a lowercase wireValue string with a fixed Chinese
 * display label from an exhaustive when.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable

@Serializable
enum class SocialCaptionVariantKind(val wireValue: String) {
    HEARTFELT("heartfelt"),
    PLAYFUL("playful"),
    MINIMAL("minimal"),
    ;

    val displayLabel: String
        get() = when (this) {
            HEARTFELT -> "走心"
            PLAYFUL -> "玩梗"
            MINIMAL -> "极简"
        }
}
