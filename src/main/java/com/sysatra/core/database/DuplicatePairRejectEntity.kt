package com.sysatra.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** 「不是重复」负样本。 */
@Entity(
    tableName = "duplicate_pair_rejects",
    indices = [
        Index(value = ["pairKey"], unique = true),
    ],
)
/**
 * pairKey must be DuplicatePairKey.make output so lookups match regardless of id order.
 */
data class DuplicatePairRejectEntity(
    @PrimaryKey
    val pairKey: String,
    val mediaIdA: Long,
    val mediaIdB: Long,
    val createdAtMillis: Long,
)
