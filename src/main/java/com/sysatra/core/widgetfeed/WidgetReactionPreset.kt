/*
 * Fixed set of reaction presets, each pairing a wire code with an emoji and a Chinese label;
 * fromCode maps a code back and returns null for an unknown code.
 */
package com.sysatra.core.widgetfeed

enum class WidgetReactionPreset(
    val code: String,
    val emoji: String,
    val label: String,
) {
    Heart(code = "heart", emoji = "❤️", label = "喜欢"),
    Like(code = "like", emoji = "👍", label = "赞"),
    Cute(code = "cute", emoji = "😍", label = "好可爱"),
    Miss(code = "miss", emoji = "🥺", label = "想你了"),
    Haha(code = "haha", emoji = "😄", label = "哈哈"),
    ;

    companion object {
        fun fromCode(code: String): WidgetReactionPreset? = entries.firstOrNull { it.code == code }

        /** 紧凑模式使用的预设子集 */
        val compactSet: List<WidgetReactionPreset> = listOf(Heart, Like)
    }
}
