/*
 * Maps each airline elite tier to a stored raw string and a Chinese display name; fromRaw parses
 * the raw form back.
 */
package com.sysatra.feature.socialpublish.domain

/** Airline elite tiers for long-form body copy. */
enum class LongformAirlineStatus(val rawValue: String, val displayName: String) {
    SILVER("silver", "银卡"),
    GOLD("gold", "金卡"),
    PLATINUM("platinum", "白金卡"),
    DIAMOND("diamond", "钻石卡"),
    NONE("none", "无");

    companion object {
        /**
         * Uses an exact, case-sensitive match on rawValue, so "Gold" or any unknown string returns
         * null.
         */
        fun fromRaw(raw: String): LongformAirlineStatus? = entries.find { it.rawValue == raw }
    }
}
