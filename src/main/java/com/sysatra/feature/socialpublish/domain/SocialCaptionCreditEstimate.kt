/*
 * Carries one credit quote: total points, its image-block, word-extra and enhancement parts, the
 * new VL count and the billing mode.
 */
package com.sysatra.feature.socialpublish.domain

data class SocialCaptionCreditEstimate(
    val totalPoints: Int,
    val imageBlockPoints: Int,
    val wordExtraPoints: Int,
    val enhancementPoints: Int,
    /** 本次 VL 收费块包含的正文字符承载量（仅 FRESH_VL_BATCH 计费时有效）。 */
    val includedBodyChars: Int,
    val newVLCount: Int,
    val billingMode: SocialCaptionBillingMode,
)
