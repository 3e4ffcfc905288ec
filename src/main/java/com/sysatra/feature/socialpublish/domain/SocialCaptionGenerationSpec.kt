/*
 * Holds client-side caption rules: per-style minimum lengths, a platform threshold built on them,
 * a platform-aware length count and a whitespace-insensitive body key.
 */
package com.sysatra.feature.socialpublish.domain

/** 文案生成：客户端业务规格常量集中维护。 */
object SocialCaptionGenerationSpec {

    const val DEFAULT_VARIANT_COUNT: Int = 3

    /** 按风格的可发布正文最低字数兜底。 */
    const val HEARTFELT_MIN_BODY_CHARS: Int = 24

    const val PLAYFUL_MIN_BODY_CHARS: Int = 16

    const val MINIMAL_MIN_BODY_CHARS: Int = 8

    fun minBodyChars(kind: SocialCaptionVariantKind): Int =
        when (kind) {
            SocialCaptionVariantKind.HEARTFELT -> HEARTFELT_MIN_BODY_CHARS
            SocialCaptionVariantKind.PLAYFUL -> PLAYFUL_MIN_BODY_CHARS
            SocialCaptionVariantKind.MINIMAL -> MINIMAL_MIN_BODY_CHARS
        }

    /** 本地可发布性校验门槛（有平台下限时不低于风格兜底）。 */
    fun minPublishableChars(platform: SocialPlatform, kind: SocialCaptionVariantKind): Int {
        val styleMin = minBodyChars(kind)
        return when (platform) {
            // The style minimum is raised to at least 100 here, e.g. HEARTFELT gives max(24, 100)
            // = 100; other platforms keep the style value, e.g. MINIMAL stays 8.
            SocialPlatform.XIAOHONGSHU -> maxOf(styleMin, 100)
            SocialPlatform.WECHAT_MOMENTS,
            SocialPlatform.DOUYIN,
            SocialPlatform.DIANPING,
            SocialPlatform.INSTAGRAM,
            -> styleMin
        }
    }

    fun publishableCharacterCount(platform: SocialPlatform, body: String): Int {
        val trimmed = body.trim()
        if (!platform.usesPublishTitleField) {
            return trimmed.length
        }
        // Title-field platforms count paragraphs after trimming each one and dropping empty ones,
        // so "a \n\n\n\n b" counts as "a\n\nb", which is 4 chars.
        val paragraphs =
            trimmed
                .split("\n\n")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
        return paragraphs.joinToString("\n\n").length
    }

    fun normalizedBodyKey(body: String): String = body.trim().replace(Regex("\\s+"), " ")
}
