/*
 * Maps stored raw event-type strings to enum cases with display names. fromRaw uses exact,
 * case-sensitive matching and returns null for any unknown value.
 */
package com.sysatra.feature.socialpublish.domain

enum class LongformEventType(val rawValue: String, val displayName: String) {
    CONCERT("concert", "演唱会"),
    MUSIC_FESTIVAL("musicFestival", "音乐节"),
    SPORTS_GAME("sportsGame", "球赛"),
    EXHIBITION("exhibition", "展览"),
    MARKET("market", "市集"),
    WEDDING("wedding", "婚礼"),
    OTHER_EVENT("otherEvent", "其他");

    companion object {
        fun fromRaw(raw: String): LongformEventType? = entries.find { it.rawValue == raw }
    }
}
