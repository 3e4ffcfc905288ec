package com.sysatra.feature.wishlist.domain

/// 一张照片：拍摄时间，以及可能缺失的坐标。
data class WishlistCityPosterPhoto(
    val id: String,
    val latitude: Double?,
    val longitude: Double?,
    val takenAtMillis: Long,
)
