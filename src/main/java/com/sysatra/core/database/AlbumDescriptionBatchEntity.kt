package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** One batch of album-description generation. */
@Entity(tableName = "album_description_batches")
data class AlbumDescriptionBatchEntity(
    @PrimaryKey @ColumnInfo(name = "generation_id") val generationId: String,
    @ColumnInfo(name = "album_id") val albumId: String,
    @ColumnInfo(name = "created_at_millis") val createdAtMillis: Long,
    @ColumnInfo(name = "batch_index") val batchIndex: Int,
    @ColumnInfo(name = "pack_json") val packJson: String,
)
