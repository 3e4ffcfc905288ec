/*
 * Defines six member tiers, each pairing a stored raw string with a display label.
 */
package com.sysatra.feature.socialpublish.domain

enum class LongformMemberTier(val rawValue: String, val displayName: String) {
    BASIC("basic", "白板"),
    SILVER("silver", "银卡"),
    GOLD("gold", "金卡"),
    PLATINUM("platinum", "白金"),
    DIAMOND("diamond", "钻石"),
    AMBASSADOR("ambassador", "大使");

    companion object {
        /**
         * The match is exact and case-sensitive, so unknown or differently cased input returns
         * null.
         */
        fun fromRaw(raw: String): LongformMemberTier? = entries.firstOrNull { it.rawValue == raw }
    }
}
