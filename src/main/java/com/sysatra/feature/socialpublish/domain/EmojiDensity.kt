/*
 * Emoji density option serialized under its lowercase name; fromRaw maps stored strings back to an
 * entry and falls back to LIGHT.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class EmojiDensity(val rawValue: String) {
    @SerialName("none") NONE("none"),
    @SerialName("light") LIGHT("light"),
    @SerialName("heavy") HEAVY("heavy"),
    ;
    companion object {
        /**
         * Null or unrecognised input yields LIGHT instead of failing.
         */
        fun fromRaw(raw: String?): EmojiDensity =
            entries.firstOrNull { it.rawValue == raw } ?: LIGHT
    }
}
