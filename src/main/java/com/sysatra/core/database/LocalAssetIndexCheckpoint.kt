/*
 * Pairs a media id with its index time, which is null when unset.
 */
package com.sysatra.core.database

import androidx.room.ColumnInfo

data class LocalAssetIndexCheckpoint(
    val mediaId: Long,
    @ColumnInfo(name = "indexed_at") val indexedAt: Long? = null,
)
