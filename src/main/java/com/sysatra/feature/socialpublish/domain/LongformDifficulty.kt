/*
 * Difficulty levels from beginner to expert, each with a raw key and Chinese label.
 */
package com.sysatra.feature.socialpublish.domain

/** 难易类型 */
enum class LongformDifficulty(val rawValue: String, val displayName: String) {
    BEGINNER("beginner", "入门"),
    INTERMEDIATE("intermediate", "中等"),
    ADVANCED("advanced", "挑战"),
    EXPERT("expert", "专业");

    companion object {
        /**
         * Case-sensitive lookup on rawValue; an unmatched string returns null.
         */
        fun fromRaw(raw: String): LongformDifficulty? = entries.firstOrNull { it.rawValue == raw }
    }
}
