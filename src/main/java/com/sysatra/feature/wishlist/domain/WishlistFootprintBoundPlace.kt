package com.sysatra.feature.wishlist.domain

/**
 * 绑定到某 POI 的合成足迹点。
 *
 * [takenAtMillis] 取该照片/视频自身的拍摄时间。
 */
data class WishlistFootprintBoundPlace(
    val poiId: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val takenAtMillis: Long,
    val assetId: String,
    val isVideo: Boolean,
    val durationSeconds: Double
)
