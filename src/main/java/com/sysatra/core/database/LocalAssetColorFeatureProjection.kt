package com.sysatra.core.database

import androidx.room.ColumnInfo

/** Media id with its stored colour feature blob, null when none was extracted. */
data class LocalAssetColorFeatureProjection(
    val mediaId: Long,
    @ColumnInfo(name = "color_feature_blob") val colorFeatureBlob: ByteArray? = null,
)
