/*
 * Album description lengths, each pairing a wire value with a display label.
 */
package com.sysatra.core.model

enum class AlbumDescriptionLength(val raw: String, val displayName: String) {
    Short("short", "短"),
    Medium("medium", "中"),
    Long("long", "长");

    companion object {
        /**
         * Matches raw case-insensitively, so "LONG" gives Long; null or unknown values fall back
         * to Medium.
         */
        fun fromRaw(raw: String?): AlbumDescriptionLength =
            entries.firstOrNull { it.raw.equals(raw, ignoreCase = true) } ?: Medium
    }
}
