package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only id is unique; session_id, asset_ref and user_place_id carry no index.
 */
@Entity(
    tableName = "session_asset_places",
)
data class SessionAssetPlaceEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "session_id") val sessionId: String,
    @ColumnInfo(name = "asset_ref") val assetRef: String,
    @ColumnInfo(name = "user_place_id") val userPlaceId: String,
    @ColumnInfo(name = "created_at_millis") val createdAtMillis: Long,
)
