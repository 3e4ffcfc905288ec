package com.sysatra.feature.socialpublish.domain

/**
 * 兜底文案硬限（抖音标题等）。
 */
object SocialCaptionFallbackSpec {
    /** 抖音标题兜底最多保留的字符数。 */
    const val DOUYIN_TITLE_MAX_CHARS: Int = 30
}
