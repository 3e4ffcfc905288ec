/*
 * Billing constants and tier lookups for longform jobs: image-count limits, length presets, poll
 * interval and credit tables.
 */
package com.sysatra.feature.socialpublish.domain

object LongformJobBillingSpec {
    const val MIN_IMAGES: Int = 1
    const val MAX_IMAGES: Int = 36

    /** 目标文字长度档位。 */
    val TARGET_LENGTH_PRESETS: List<Int> = listOf(500, 1500, 2500, 3500, 5000)

    /** 轮询间隔（毫秒）。 */
    const val POLL_INTERVAL_MS: Long = 3_000

    /** 按图片数量分档的积分。 */
    fun bundleCredits(imageCount: Int): Int = when {
        // Zero or negative counts cost nothing; 13 images costs 5.
        imageCount <= 0 -> 0
        imageCount <= 12 -> 4
        imageCount <= 24 -> 5
        else -> 6
    }

    /** 按目标文字长度分档的重新生成积分（字数↑ → 价↑）。 */
    fun regenerateTextCredits(targetTextLength: Int): Int = when {
        // Unlike images, any length up to 1500, even zero, costs 1; 2000 costs 2.
        targetTextLength <= 1500 -> 1
        targetTextLength <= 2500 -> 2
        targetTextLength <= 3500 -> 3
        else -> 4
    }

    const val REGENERATE_CREDITS: Int = 1
}
