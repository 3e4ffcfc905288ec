package com.sysatra.feature.wishlist.domain

/**
 * 城市来源条目。
 *
 * [hiddenByUser] 为 true 表示该城市已被用户隐藏。
 * [representativeRefs] 为该城市的代表媒体引用，默认为空。
 */
data class WishlistFootprintCitySource(
    val cityKey: String,
    val cityName: String,
    val hiddenByUser: Boolean = false,
    val visits: List<WishlistFootprintVisitSource>,
    val representativeRefs: List<String> = emptyList()
)
