/*
 * Holds one Room query row: the media id, a nullable indexed_at time and the date taken.
 */
package com.sysatra.core.database

import androidx.room.ColumnInfo

data class LocalAssetUnseenDateProjection(
    val mediaId: Long,
    @ColumnInfo(name = "indexed_at") val indexedAt: Long? = null,
    val dateTakenMillis: Long,
)
