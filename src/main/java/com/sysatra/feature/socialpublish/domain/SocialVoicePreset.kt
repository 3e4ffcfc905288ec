/*
 * Lists the voice presets, each with the raw value saved to storage. SerialName gives two presets
 * separate snake_case names for kotlinx serialization, apart from storageRaw.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 人味风格预设。`storageRaw` 为持久化使用的原始值。
 */
@Serializable
enum class SocialVoicePreset(val storageRaw: String) {
    NATURAL("natural"),

    @SerialName("like_me") LIKE_ME("likeMe"),

    @SerialName("literary_youth") LITERARY_YOUTH("literaryYouth"),

    POET("poet"),
    PLAYFUL("playful"),
    RESTRAINED("restrained"),
    ;

    companion object {
        /**
         * Parsing never throws. Null, blank or unknown input gives NATURAL. Matching on storageRaw
         * ignores case. The fallback lowercases the input and drops underscores, so "LIKE_ME" also
         * maps to LIKE_ME.
         */
        fun fromStorageRaw(raw: String?): SocialVoicePreset {
            if (raw.isNullOrBlank()) return NATURAL
            SocialVoicePreset.entries.firstOrNull { it.storageRaw.equals(raw, ignoreCase = true) }?.let { return it }
            return when (raw.lowercase().replace("_", "")) {
                "natural" -> NATURAL
                "likeme" -> LIKE_ME
                "literaryyouth" -> LITERARY_YOUTH
                "poet" -> POET
                "playful" -> PLAYFUL
                "restrained" -> RESTRAINED
                else -> NATURAL
            }
        }
    }
}
