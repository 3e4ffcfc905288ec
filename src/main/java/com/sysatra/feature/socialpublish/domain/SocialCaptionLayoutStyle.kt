/*
 * Serializable layout styles whose wireValue repeats the @SerialName, decoded from raw strings by
 * fromWire.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 布局美化 payload。
 */
@Serializable
enum class SocialCaptionLayoutStyle(val wireValue: String) {
    @SerialName("natural")
    NATURAL("natural"),

    @SerialName("emoji_list")
    EMOJI_LIST("emoji_list"),

    @SerialName("decorated")
    DECORATED("decorated"),
    ;

    companion object {
        /**
         * Exact, case-sensitive match; null or unknown input, e.g. "Natural", falls back to
         * NATURAL.
         */
        fun fromWire(raw: String?): SocialCaptionLayoutStyle =
            entries.firstOrNull { it.wireValue == raw } ?: NATURAL
    }
}
