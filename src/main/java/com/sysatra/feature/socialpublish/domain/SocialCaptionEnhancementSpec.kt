package com.sysatra.feature.socialpublish.domain

/**
 * 高级文案模式计费常量。
 */
object SocialCaptionEnhancementSpec {
    /** 高级文案模式加价积分。 */
    const val SURCHARGE_POINTS: Int = 2
}
