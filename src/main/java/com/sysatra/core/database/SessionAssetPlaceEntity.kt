package com.sysatra.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * None of these indexes is unique.
 */
@Entity(
    tableName = "session_asset_place_bindings",
    indices = [Index("sessionId"), Index("assetRef"), Index("userPlaceId")],
)
data class SessionAssetPlaceEntity(
    @PrimaryKey val id: String,
    val sessionId: String,
    val assetRef: String,
    val userPlaceId: String,
    val createdAtMillis: Long,
)
