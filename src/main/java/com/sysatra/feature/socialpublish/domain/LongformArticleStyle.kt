/*
 * Gives each article style a raw value and a Chinese label, and that label also serves as the
 * generation topic prefix. generationTopic swaps any known prefix for the current one, and infer
 * reads the style back from such a topic.
 */
package com.sysatra.feature.socialpublish.domain

/**
 * 创作页可选的文章风格。
 *
 * 生成时 `topic` 以「风格：主题描述」的形式带上风格前缀。
 */
enum class LongformArticleStyle(val rawValue: String) {
    HOTEL_REVIEW("hotelReview"),
    FLIGHT_REPORT("flightReport"),
    TRAVELOGUE("travelogue"),
    RESTAURANT_REVIEW("restaurantReview"),
    HIKING_REPORT("hikingReport"),
    EVENT_REPORT("eventReport"),
    OTHER("other"),
    ;

    fun displayName(): String = when (this) {
        HOTEL_REVIEW -> "酒店评测"
        FLIGHT_REPORT -> "飞行报告"
        TRAVELOGUE -> "游记"
        RESTAURANT_REVIEW -> "美食探店"
        HIKING_REPORT -> "徒步户外"
        EVENT_REPORT -> "活动记录"
        OTHER -> "其他"
    }

    /**
     * Tied to displayName, so renaming a label changes which stored topics the companion functions
     * recognise.
     */
    val generationStylePrefix: String
        get() = displayName()

    fun generationTopic(userTopic: String): String {
        val trimmed = userTopic.trim()
        // Any style's prefix is removed, so FLIGHT_REPORT turns "酒店评测：海景房" into "飞行报告：海景房"; a
        // blank topic yields just the prefix.
        val body = stripKnownStylePrefix(trimmed)
        val prefix = generationStylePrefix
        return if (body.isEmpty()) prefix else "$prefix：$body"
    }

    companion object {
        /** 风格仅改变生成请求中的 `topic` 前缀。 */
        const val AFFECTS_GENERATION_STYLE_ONLY = true

        /**
         * Null or unknown raw values give null.
         */
        fun fromRaw(raw: String?): LongformArticleStyle? =
            entries.firstOrNull { it.rawValue == raw }

        fun stripKnownStylePrefix(topic: String): String {
            // Checks styles in declaration order and strips only the first match, once; it accepts
            // either a full-width or an ASCII colon.
            for (style in entries) {
                val prefix = style.generationStylePrefix
                if (topic == prefix) return ""
                val full = "$prefix："
                if (topic.startsWith(full)) {
                    return topic.removePrefix(full).trim()
                }
                val ascii = "$prefix:"
                if (topic.startsWith(ascii)) {
                    return topic.removePrefix(ascii).trim()
                }
            }
            return topic
        }

        /**
         * 从 topic 的风格前缀推断风格。
         * 没有已知风格前缀时返回 null。
         */
        fun infer(fromTopic: String): LongformArticleStyle? {
            val trimmed = fromTopic.trim()
            if (trimmed.isEmpty()) return null
            // Requires the exact label or the label plus a colon, so "游记本" is not inferred as
            // TRAVELOGUE.
            for (style in entries) {
                val prefix = style.generationStylePrefix
                if (trimmed == prefix || trimmed.startsWith("$prefix：") || trimmed.startsWith("$prefix:")) {
                    return style
                }
            }
            return null
        }
    }
}
