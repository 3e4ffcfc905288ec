package com.sysatra.core.database

/**
 * 用户拒绝将一张照片归入某个心愿的记录 (心愿, 照片)。
 */
data class WishlistPhotoRejectEntity(
    val poiKey: String,
    val mediaId: Long,
    val createdAtMillis: Long,
)
