/*
 * Room row for one face cluster, holding an optional name, face count, hidden flag, optional
 * centroid embedding blob, tier string and user-confirmed flag.
 */
package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The column defaults mean rows written without tier or user_confirmed read back as uncertain and
 * unconfirmed.
 */
@Entity(tableName = "person_clusters")
data class PersonClusterEntity(
    @PrimaryKey val clusterId: String,
    val displayName: String? = null,
    val faceCount: Int = 0,
    val isHidden: Boolean = false,
    @ColumnInfo(name = "centroid_embedding") val centroidEmbedding: ByteArray? = null,
    @ColumnInfo(defaultValue = "uncertain") val tier: String = "uncertain",
    /** 用户命名时为 `true`；解绑时清除。 */
    @ColumnInfo(name = "user_confirmed", defaultValue = "0") val userConfirmed: Boolean = false,
)
