package com.sysatra.core.database

import androidx.room.ColumnInfo

/** Burst and duplicate group ids of a media item. */
data class LocalAssetCatalogGroupProjection(
    val mediaId: Long,
    @ColumnInfo(name = "burst_group_id") val burstGroupId: String? = null,
    @ColumnInfo(name = "duplicate_group_id") val duplicateGroupId: String? = null
)
