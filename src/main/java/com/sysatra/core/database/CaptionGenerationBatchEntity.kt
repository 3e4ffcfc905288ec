/*
 * Room table row for one caption generation batch, keyed by generationId; rows join a session
 * through sessionId, are ordered by batchIndex and hold the generated pack as JSON text.
 */
package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "caption_generation_batches",
)
data class CaptionGenerationBatchEntity(
    @PrimaryKey @ColumnInfo(name = "generation_id") val generationId: String,
    @ColumnInfo(name = "session_id") val sessionId: String,
    @ColumnInfo(name = "created_at_millis") val createdAtMillis: Long,
    @ColumnInfo(name = "batch_index") val batchIndex: Int,
    @ColumnInfo(name = "generated_at_platform_raw") val generatedAtPlatformRaw: String,
    @ColumnInfo(name = "pack_json") val packJson: String,
)
