/*
 * Turns a list of captions into per-caption averages and a tone sentence, using fixed thresholds
 * rather than learned ones. aggregate runs emojiCount and hashtags over each caption, averages the
 * totals, and passes the averages to toneDescriptor. Every function is pure and keeps no state.
 */
package com.sysatra.feature.socialpublish.domain

/**
 * Pure aggregation for collected style captions. Heuristic only — not ML.
 */
object StyleProfileAggregator {

    /**
     * An average below 40 chars counts as short, below 60 as medium, and anything longer as long.
     */
    private const val SHORT_AVG_CHARS = 40.0
    private const val LONG_AVG_CHARS = 60.0
    /**
     * This is emojis per char; a density of 0.02 or less means occasional use.
     */
    private const val EMOJI_DENSITY_THRESHOLD = 0.02
    private const val HASHTAG_HABIT_THRESHOLD = 2.0

    data class StyleStats(
        val sampleCount: Int,
        val avgCaptionChars: Double,
        val emojiDensity: Double,
        val avgHashtagCount: Double,
        val toneDescriptor: String,
    )

    fun aggregate(captions: List<String>): StyleStats {
        /**
         * Empty input returns all zeros and an empty descriptor, which skips the divisions by n
         * below.
         */
        if (captions.isEmpty()) {
            return StyleStats(
                sampleCount = 0,
                avgCaptionChars = 0.0,
                emojiDensity = 0.0,
                avgHashtagCount = 0.0,
                toneDescriptor = "",
            )
        }
        var totalChars = 0
        var totalEmojis = 0
        var totalHashtags = 0
        for (caption in captions) {
            totalChars += caption.length
            totalEmojis += emojiCount(caption)
            totalHashtags += hashtags(caption).size
        }
        val n = captions.size.toDouble()
        val avgChars = totalChars / n
        /**
         * Density divides by all chars across every caption, counted as UTF-16 units. For example,
         * captions "abc #x" and "hi" give 8 chars, an average of 4.0, 0.5 hashtags and a density
         * of 0.0, which reads as short, no emoji and occasional hashtags.
         */
        val density = if (totalChars <= 0) 0.0 else totalEmojis / totalChars.toDouble()
        val avgHashtags = totalHashtags / n
        return StyleStats(
            sampleCount = captions.size,
            avgCaptionChars = avgChars,
            emojiDensity = density,
            avgHashtagCount = avgHashtags,
            toneDescriptor = toneDescriptor(avgChars, density, avgHashtags),
        )
    }

    fun toneDescriptor(avgChars: Double, emojiDensity: Double, avgHashtags: Double): String {
        val parts = buildList {
            add(
                when {
                    avgChars < SHORT_AVG_CHARS -> "习惯写短句"
                    avgChars < LONG_AVG_CHARS -> "句子长短适中"
                    else -> "篇幅偏长、叙述较多"
                },
            )
            add(
                when {
                    // The exact-zero check keeps "none" apart from "occasional" use.
                    emojiDensity == 0.0 -> "不用 emoji"
                    emojiDensity <= EMOJI_DENSITY_THRESHOLD -> "偶尔用 emoji"
                    else -> "常用 emoji"
                },
            )
            add(
                when {
                    avgHashtags == 0.0 -> "不带话题标签"
                    avgHashtags < HASHTAG_HABIT_THRESHOLD -> "偶尔带话题标签"
                    else -> "较常带话题标签"
                },
            )
        }
        return parts.joinToString("，") + "。"
    }

    fun emojiCount(text: String): Int {
        var count = 0
        var i = 0
        while (i < text.length) {
            // Steps by code point, so a surrogate pair is read and tested as one value. Each
            // matching code point adds one, so a glyph built from several matching code points
            // adds several.
            val cp = text.codePointAt(i)
            if (isEmojiCodePoint(cp)) count++
            i += Character.charCount(cp)
        }
        return count
    }

    /**
     * A tag is a "#" followed by one or more chars that are neither "#" nor whitespace, so "#a#b"
     * yields two tags and a bare "#" yields none.
     */
    fun hashtags(text: String): List<String> =
        Regex("#[^#\\s]+").findAll(text).map { it.value }.toList()

    private fun isEmojiCodePoint(cp: Int): Boolean =
        (cp in 0x1F300..0x1FAFF) ||
            (cp in 0x2600..0x27BF) ||
            (cp in 0xFE00..0xFE0F) ||
            cp == 0x200D
}
