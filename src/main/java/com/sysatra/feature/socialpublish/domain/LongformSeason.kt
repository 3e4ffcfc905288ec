/*
 * Defines four seasons, each pairing a stored raw string with a display label.
 */
package com.sysatra.feature.socialpublish.domain

enum class LongformSeason(val rawValue: String, val displayName: String) {
    SPRING("spring", "春季"),
    SUMMER("summer", "夏季"),
    AUTUMN("autumn", "秋季"),
    WINTER("winter", "冬季");

    companion object {
        /**
         * The match is case-sensitive, and null is returned when no raw value matches.
         */
        fun fromRaw(raw: String): LongformSeason? = entries.firstOrNull { it.rawValue == raw }
    }
}
