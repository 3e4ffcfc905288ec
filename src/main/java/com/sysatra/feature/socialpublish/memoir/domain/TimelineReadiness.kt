package com.sysatra.feature.socialpublish.memoir.domain

/**
 * 整理做完且无待地理编码次数叫「内容就绪」，
 * 反向地理编码（地点选项）另起一档。
 */
object TimelineReadiness {
    /** 仅「内容就绪」。 */
    fun isReady(organizingComplete: Boolean, pendingGeocodingCount: Int): Boolean =
        isFullReady(organizingComplete, placeReady = pendingGeocodingCount == 0)

    /** 整理 + 地点选项均就绪。 */
    fun isFullReady(contentReady: Boolean, placeReady: Boolean): Boolean =
        contentReady && placeReady
}
