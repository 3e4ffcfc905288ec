package com.sysatra.feature.socialpublish.domain

/**
 * OCR screenshot -> draft-caption extractor. Drops lines containing common
 * UI noise, lines that are only digits/punctuation, and very short lines,
 * then joins what remains as a caption candidate.
 */
object ScreenshotPostParser {

    private val uiNoiseSubstrings = listOf(
        "\u6761\u8bc4\u8bba", "\u8bf4\u70b9\u4ec0\u4e48", "\u6536\u85cf", "\u8f6c\u53d1", "\u5173\u6ce8", "\u53d1\u73b0\u597d\u751f\u6d3b",
        "\u5206\u949f\u524d", "\u5c0f\u65f6\u524d", "\u6628\u5929", "\u5168\u6587", "\u6536\u8d77", "\u590d\u5236\u94fe\u63a5", "\u8d5e", "\u5728\u770b", "\u9605\u8bfb", "\u5206\u4eab",
        "\u79c1\u4fe1", "\u6295\u8bc9", "\u66f4\u591a",
    )

    /** Xiaohongshu-only: whole-line labels that are not post body text. */
    private val xhsTitleNoise = listOf("\u7b14\u8bb0", "\u5c0f\u7ea2\u4e66", "\u7f16\u8f91\u4e8e")

    fun parseCaption(ocrText: String, platform: SocialPlatform?): String {
        // Lines are trimmed before the noise checks, so indentation never affects the length or
        // digit rules.
        val lines = ocrText
            .split('\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .filterNot { line -> isNoiseLine(line, platform) }

        // When every line is noise, the raw OCR text is used instead, so the result is empty only
        // for blank input.
        if (lines.isEmpty()) {
            return fallbackCaption(ocrText)
        }
        return if (platform == SocialPlatform.XIAOHONGSHU) {
            // Xiaohongshu: keep the last lines, one per line.
            lines.takeLast(6).joinToString(separator = "\n")
        } else {
            // Other platforms take the first 8 lines and flatten them into one line.
            lines.take(8).joinToString(separator = " ")
        }
    }

    fun isNoiseLine(line: String, platform: SocialPlatform?): Boolean {
        // Single-character lines are always dropped.
        if (line.length <= 1) return true
        if (uiNoiseSubstrings.any { noise -> line.contains(noise) }) return true
        if (platform == SocialPlatform.XIAOHONGSHU && xhsTitleNoise.any { noise -> line == noise }) {
            return true
        }
        // Lines holding only digits, whitespace, commas and periods are dropped, e.g. "1,234" or
        // "12.5".
        if (line.matches(Regex("^[\\d\\s,.]+$"))) return true
        return false
    }

    private fun fallbackCaption(ocrText: String): String {
        val trimmed = ocrText.trim()
        // At most 120 characters plus an ellipsis, so the result is never longer than 121.
        if (trimmed.length <= 120) return trimmed
        return trimmed.take(120) + "\u2026"
    }
}
