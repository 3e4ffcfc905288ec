package com.sysatra.feature.wishlist.domain

import kotlin.ranges.LongRange

/**
 * 已选中的足迹：某城市的若干时间窗 [windows] + 城市展示名。
 */
data class WishlistFootprintSelection(
    val cityKey: String,
    val cityName: String,
    val windows: List<LongRange>,
)
