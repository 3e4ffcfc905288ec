package com.sysatra.feature.socialpublish.domain

/** 社交文案积分常量。 */
object SocialCaptionCreditSpec {
    /** 标准文案生成/重构：1 积分/次。 */
    const val CREDIT_PER_GENERATION: Int = 1

    /** 高级文案生成/重构：4 积分/次。 */
    const val CREDIT_PER_ADVANCED_GENERATION: Int = 4

    /** 每日发放积分数。 */
    const val DAILY_CREDITS_DEFAULT: Int = 10
}
