/*
 * Fixed quota numbers for draft quote matching.
 */
package com.sysatra.feature.socialpublish.service

/**
 * 草稿引用匹配的配额常量。
 */
object SocialDraftQuoteMatchPolicy {
    const val COST: Int = 1
    const val BATCHES_PER_TIER: Int = 3
    /**
     * Three tiers of three batches each gives 9.
     */
    const val MAX_BATCHES: Int = BATCHES_PER_TIER * 3
}
