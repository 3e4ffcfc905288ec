/*
 * Splits caption text into title, body and hashtags, and strips trailing AI-declaration lines.
 * parseCaption first peels hashtag-only lines off the end, then, for two platforms only, takes the
 * first paragraph as the title. parseCaptionForDraft runs the same parse and adds a fallback title
 * where the platform has a publish title field; split is a plain alias that never adds a fallback.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.ImageTextDigest
import com.sysatra.feature.socialpublish.domain.ParsedLegacyCaption
import com.sysatra.feature.socialpublish.domain.SocialCaptionGenerationOptions
import com.sysatra.feature.socialpublish.domain.SocialCaptionVariantKind
import com.sysatra.feature.socialpublish.domain.SocialPlatform

object SocialCaptionTextParser {
    fun split(platform: SocialPlatform, body: String, flagged: List<String>): ParsedLegacyCaption =
        parseCaption(platform, body, flagged)

    /**
     * 将模型输出或用户正文拆成 标题 / 正文 / 话题，并在需要标题的平台缺标题时用本地降级标题。
     */
    fun parseCaptionForDraft(
        platform: SocialPlatform,
        raw: String,
        flagged: List<String>,
        topic: String = "",
        variantKind: SocialCaptionVariantKind? = null,
        options: SocialCaptionGenerationOptions = SocialCaptionGenerationOptions(),
        digests: List<ImageTextDigest> = emptyList(),
    ): ParsedLegacyCaption {
        val parsed = parseCaption(platform, raw, flagged)
        // Only title-field platforms get a fallback, and only when parsing found no title; other
        // platforms return the parse as is, possibly with an empty title. A null variant falls
        // back to HEARTFELT.
        if (platform.usesPublishTitleField) {
            if (parsed.title.isNotEmpty()) return parsed
            val fallback = SocialCaptionFallbackService.synthesizedFallbackTitle(
                platform,
                topic,
                variantKind ?: SocialCaptionVariantKind.HEARTFELT,
                options,
                digests,
            )
            return parsed.copy(title = fallback)
        }
        return parsed
    }

    fun parseCaption(platform: SocialPlatform, raw: String, flagged: List<String>): ParsedLegacyCaption {
        var text = raw.trim()
        val lines = text.split("\n").map { it.trim() }.toMutableList()

        val hashtagLines = mutableListOf<String>()
        // Collects hashtag lines from the bottom up, inserting at index 0 so their order is kept,
        // and drops blank lines in between. It stops at the first other line, so hashtags inside
        // the text stay in the body. Example: "Hi\n\n#a #b\n#c" gives hashtags [#a, #b, #c] and
        // text "Hi".
        while (lines.isNotEmpty() && isHashtagOnlyLine(lines.last())) {
            hashtagLines.add(0, lines.removeAt(lines.lastIndex))
            while (lines.isNotEmpty() && lines.last().isEmpty()) lines.removeAt(lines.lastIndex)
        }
        // Tokens are split on whitespace and on both comma forms; only "#" followed by at least
        // one character is kept.
        val hashtags = hashtagLines.flatMap { line ->
            line.split(Regex("[\\s，,]+")).filter { it.startsWith("#") && it.length > 1 }
        }

        text = lines.joinToString("\n").trim()

        // For these two platforms, the first paragraph becomes the title when there are at least
        // two non-empty paragraphs. Example: "T\n\nA\n\nB" gives title "T" and body "A\n\nB".
        // Lines were trimmed above, so whitespace-only lines also separate paragraphs.
        if (platform == SocialPlatform.XIAOHONGSHU || platform == SocialPlatform.DOUYIN) {
            val blocks = text.split("\n\n").map { it.trim() }.filter { it.isNotEmpty() }
            if (blocks.size >= 2) {
                return ParsedLegacyCaption(
                    blocks.first(),
                    blocks.drop(1).joinToString("\n\n"),
                    hashtags,
                    flagged,
                )
            }
        }

        // Otherwise the title is empty and all remaining text is the body; flagged is passed
        // through unchanged.
        return ParsedLegacyCaption("", text, hashtags, flagged)
    }

    /**
     * Drops trailing lines that are blank or contain any listed marker as a substring. It stops at
     * the first other line, so markers earlier in the text are kept.
     */
    fun stripAiDeclaration(text: String): String {
        var lines = text.split("\n").toMutableList()
        while (lines.isNotEmpty()) {
            val last = lines.last().trim()
            if (last.isEmpty()) {
                lines.removeAt(lines.lastIndex)
                continue
            }
            if (LEGACY_AI_SUFFIXES.any { last.contains(it) }) {
                lines.removeAt(lines.lastIndex)
                continue
            }
            break
        }
        return lines.joinToString("\n").trim()
    }

    /**
     * A line counts only if it is non-empty and every token is "#" plus at least one character.
     */
    private fun isHashtagOnlyLine(line: String): Boolean {
        val parts = line.split(Regex("[\\s，,]+")).filter { it.isNotEmpty() }
        return parts.isNotEmpty() && parts.all { it.startsWith("#") && it.length > 1 }
    }

    private val LEGACY_AI_SUFFIXES = listOf(
        "（内容由 AI 辅助生成）",
        "（内容由AI辅助生成）",
        "(内容由 AI 辅助生成)",
        "(内容由AI辅助生成)",
        "内容由 AI 辅助生成",
        "内容由AI辅助生成",
    )
}
