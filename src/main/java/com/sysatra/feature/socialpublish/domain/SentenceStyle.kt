/*
 * Serializable sentence-style enum in which each constant's serial name equals its rawValue, so
 * JSON and fromRaw use the same strings.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SentenceStyle(val rawValue: String) {
    @SerialName("short")
    SHORT("short"),

    @SerialName("mixed")
    MIXED("mixed"),

    @SerialName("long")
    LONG("long");

    companion object {
        /**
         * 从 [raw] 匹配 [SentenceStyle]，无效/未知值返回 [MIXED]。
         */
        fun fromRaw(raw: String?): SentenceStyle {
            // Null or unknown text such as "medium" falls back to MIXED.
            return entries.firstOrNull { it.rawValue == raw } ?: MIXED
        }
    }
}
