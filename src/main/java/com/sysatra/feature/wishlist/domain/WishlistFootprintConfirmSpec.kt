package com.sysatra.feature.wishlist.domain

/**
 * 绑定确认页 / 绑定 POI 交互的共享常量。
 */
object WishlistFootprintConfirmSpec {
    /** 确认页内地图高度 dp */
    const val MAP_HEIGHT_DP: Int = 180
    /** 地图圆角 dp */
    const val MAP_CORNER_DP: Int = 12
    /** 水平通栏滚动缩略图高度 dp */
    const val GALLERY_HEIGHT_DP: Int = 240
    /** 选点 marker 直径 dp */
    const val MARKER_DIAMETER_DP: Int = 28
    /** POI 搜索防抖 ms */
    const val SEARCH_DEBOUNCE_MILLIS: Long = 300L
    /** 等待建议 POI 的最长时间 ms */
    const val SUGGESTION_WAIT_MILLIS: Long = 3000L
    /** 联动匹配阈值 meters */
    const val ANCHOR_MATCH_METERS: Double = 300.0
    /** 重叠保护阈值 meters */
    const val COINCIDENT_METERS: Double = 100.0
    /** 整组改绑的采纳半径 meters */
    const val BULK_ADOPT_METERS: Int = 300
    /** 注入地点数上限 */
    const val MAX_INJECTED_PLACES: Int = 24
    /** 合成足迹点 id 前缀 */
    const val SYNTHETIC_CLUSTER_PREFIX: String = "bound:"
}
