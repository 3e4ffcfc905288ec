package com.sysatra.feature.wishlist.domain

/**
 * 一个站点标记：坐标 + 序号 [ordinal]。
 */
data class WishlistFootprintStationPin(
    val id: String,
    val latitude: Double,
    val longitude: Double,
    val ordinal: Int,
)
