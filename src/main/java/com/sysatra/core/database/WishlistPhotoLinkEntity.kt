package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One row links a photo to a wishlist poiKey; createdAtMillis is bind's now.
 */
@Entity(
    tableName = "wishlist_photo_links",
    indices = [Index("poi_key")],
)
data class WishlistPhotoLinkEntity(
    @PrimaryKey @ColumnInfo(name = "media_id") val mediaId: Long,
    @ColumnInfo(name = "poi_key") val poiKey: String,
    @ColumnInfo(name = "poi_display_name") val poiDisplayName: String,
    @ColumnInfo(name = "created_at_millis") val createdAtMillis: Long,
)
