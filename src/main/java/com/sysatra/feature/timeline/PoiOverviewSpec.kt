package com.sysatra.feature.timeline

/** POI 总览常量。 */
object PoiOverviewSpec {
    /** 未验证 POI 名称的后缀。 */
    const val UNCONFIRMED_SUFFIX = "附近"

    /** 未验证 POI 的占位名称。 */
    const val UNCONFIRMED_PLACEHOLDER = "未知地点"

    /** 聚类所需的最少照片数。 */
    const val MIN_PHOTO_COUNT_FOR_CLUSTER = 5
}
