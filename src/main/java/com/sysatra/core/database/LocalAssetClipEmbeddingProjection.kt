package com.sysatra.core.database

import androidx.room.ColumnInfo

/** Media id with its stored CLIP embedding blob, null when none was computed. */
data class LocalAssetClipEmbeddingProjection(
    val mediaId: Long,
    @ColumnInfo(name = "clip_embedding") val clipEmbedding: ByteArray? = null,
)
