package com.sysatra.feature.wishlist.domain

/**
 * 足迹点。cityKey / cityName 是该点落到的城市，可为 null。
 */
data class WishlistFootprintCluster(
    val id: String,
    val latitude: Double,
    val longitude: Double,
    val firstTakenAtMillis: Long,
    val media: List<WishlistFootprintMedia>,
    val cityKey: String?,
    val cityName: String?
)
