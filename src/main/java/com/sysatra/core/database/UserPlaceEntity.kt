/*
 * Defines the user_places Room table: one user-named place keyed by a string id, with optional
 * coordinates and a raw category string.
 */
package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * createdAtMillis backs the newest-first ordering in UserPlaceDao.getAll.
 */
@Entity(tableName = "user_places")
data class UserPlaceEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "display_name") val displayName: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @ColumnInfo(name = "category_raw") val categoryRaw: String? = null,
    @ColumnInfo(name = "created_at_millis") val createdAtMillis: Long,
)
