package com.sysatra.feature.socialpublish.domain

/**
 * 文案 VL 计费与送图窗口常量。
 */
object SocialCaptionVLBillingSpec {
    /** 默认待升级 VL 张数。 */
    const val DEFAULT_PENDING_VL_COUNT = 5

    /** 常态 VL 窗口。 */
    const val VL_WINDOW_NORMAL = 5

    /** 升档后的 VL 窗口。 */
    const val VL_WINDOW_ENHANCED = 18

    /** 送 VL 的照片张数上限。 */
    const val MAX_PHOTOS_SENT_TO_VL = 18

    /** 每 1 额度对应的照片张数。 */
    const val PHOTOS_PER_CREDIT_BLOCK = 5

    /** 每 1 额度对应的正文字数。 */
    const val BODY_CHARS_PER_CREDIT_BLOCK = 250

    /** 按字数计费的档位粒度。 */
    const val WORD_CHARGE_GRANULARITY = 1_000
}
