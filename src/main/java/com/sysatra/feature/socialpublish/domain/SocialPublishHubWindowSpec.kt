/*
 * Holds the publish hub's window lengths in days and the count limits for groups and images.
 */
package com.sysatra.feature.socialpublish.domain

/** 发布枢纽：时间窗口天数与分组数量上限。 */
object SocialPublishHubWindowSpec {
    /** 枢纽「今日」窗口天数。 */
    const val TODAY_DAYS = 1

    /** 今日素材不足时回退窗口（近 [FALLBACK_DAYS] 天）。 */
    const val FALLBACK_DAYS = 3

    /** 分组数量上限。 */
    const val MAX_GROUPS = 8

    /** 预览缩略图张数。 */
    const val PREVIEW_THUMB_COUNT = 3

    /** 枢纽点击素材后截取的建议图张数上限。 */
    const val SUGGESTED_IMAGE_MAX = 9

    /**
     * 24 × 60 × 60 × 1000; 3 days is 259,200,000 ms.
     */
    const val MILLIS_PER_DAY = 86_400_000L
}
