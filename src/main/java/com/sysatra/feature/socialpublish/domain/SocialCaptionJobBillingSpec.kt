package com.sysatra.feature.socialpublish.domain

/** 文案异步 Job：计费与轮询业务规格。 */
object SocialCaptionJobBillingSpec {

    /**
     * 服务器文案异步轮询间隔（毫秒）。
     */
    const val POLL_INTERVAL_MS: Long = 3_000L

    /** 普通文案每次异步 Job 消耗 1 积分。 */
    const val CREDITS_NORMAL: Int = 1

    /** 增强文案每次消耗 4 积分。 */
    const val CREDITS_ENHANCED: Int = 4

    /** 长正文字数阈值。 */
    const val LONG_BODY_CHARS_THRESHOLD: Int = 500
}
