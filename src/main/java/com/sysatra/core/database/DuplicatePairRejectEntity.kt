/*
 * Stores one row per media pair marked as not duplicates, keyed by its pair key.
 */
package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** 「不是重复」负样本。 */
@Entity(
    tableName = "duplicate_pair_rejects",
)
data class DuplicatePairRejectEntity(
    @PrimaryKey
    @ColumnInfo(name = "pair_key") val pairKey: String,
    @ColumnInfo(name = "media_id_a") val mediaIdA: Long,
    @ColumnInfo(name = "media_id_b") val mediaIdB: Long,
    @ColumnInfo(name = "created_at_millis") val createdAtMillis: Long,
)
