/*
 * Sentence-ending style option serialized under its lowercase name; fromRaw reads stored strings
 * back and falls back to PLAIN.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class EndingStyle(val rawValue: String) {
    @SerialName("plain") PLAIN("plain"),
    @SerialName("exclaim") EXCLAIM("exclaim"),
    @SerialName("tilde") TILDE("tilde"),
    @SerialName("modal") MODAL("modal"),
    ;
    companion object {
        /**
         * Null or unknown input falls back to PLAIN, so a bad stored value never throws.
         */
        fun fromRaw(raw: String?): EndingStyle =
            entries.firstOrNull { it.rawValue == raw } ?: PLAIN
    }
}
