package com.sysatra.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The id is the primary key; coordinates and category are optional.
 */
@Entity(tableName = "user_places")
data class UserPlaceEntity(
    @PrimaryKey val id: String,
    val displayName: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val categoryRaw: String? = null,
    val createdAtMillis: Long,
)
