/*
 * Lists cabin classes, pairing each raw string code with a label for display.
 */
package com.sysatra.feature.socialpublish.domain

/**
 * Cabin class.
 */
enum class LongformCabinClass(val rawValue: String, val displayName: String) {
    FIRST("first", "头等舱"),
    BUSINESS("business", "公务舱"),
    PREMIUM_ECONOMY("premiumEconomy", "超经舱"),
    ECONOMY("economy", "经济舱"),
    ;

    companion object {
        /**
         * Matches rawValue exactly and case-sensitively; an unmatched string returns null.
         */
        fun fromRaw(raw: String): LongformCabinClass? = entries.firstOrNull { it.rawValue == raw }
    }
}
