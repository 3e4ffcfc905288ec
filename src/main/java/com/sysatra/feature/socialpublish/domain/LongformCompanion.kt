/*
 * Companion kinds, each pairing a stored raw key with a Chinese display label.
 */
package com.sysatra.feature.socialpublish.domain

/** 同行情况 */
enum class LongformCompanion(val rawValue: String, val displayName: String) {
    SOLO("solo", "独行"),
    COUPLE("couple", "情侣"),
    FAMILY("family", "亲子"),
    FRIENDS("friends", "朋友"),
    GROUP("group", "团建");

    companion object {
        /**
         * Exact, case-sensitive match on rawValue; unknown input yields null.
         */
        fun fromRaw(raw: String): LongformCompanion? = entries.firstOrNull { it.rawValue == raw }
    }
}
