/*
 * Thresholds and the id prefix that the soft-merge engine uses for chaining, visual clustering and
 * group ids.
 */
package com.sysatra.feature.socialpublish.service

object SocialPublishSoftMergeSpec {
    /** 同日相邻两张的时间间隔上限（秒）。 */
    const val MAX_ADJACENT_GAP_SECONDS: Long = 3600L

    /** 相邻两张的位置距离上限（米）。 */
    const val MAX_LOCATION_DISTANCE_METERS: Double = 500.0

    /** 软合并组内完全链接聚类时，允许簇内最远两张的最大视觉距离。 */
    const val MAX_VISUAL_DISTANCE: Double = 0.58

    /** 软组 id 前缀。 */
    const val GROUP_ID_PREFIX: String = "soft:"
}
