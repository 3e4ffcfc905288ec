package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * 用户拒绝将一张照片归入某个心愿的记录 (心愿, 照片)。
 */
@Entity(tableName = "wishlist_photo_rejects", primaryKeys = ["poi_key", "media_id"])
data class WishlistPhotoRejectEntity(
    @ColumnInfo(name = "poi_key") val poiKey: String,
    @ColumnInfo(name = "media_id") val mediaId: Long,
    @ColumnInfo(name = "created_at_millis") val createdAtMillis: Long,
)
