package com.sysatra.core.database

import androidx.room.Entity

@Entity(
    tableName = "caption_generation_batch",
    primaryKeys = ["sessionId", "generationId"],
)
data class CaptionGenerationBatchEntity(
    val generationId: String,
    val sessionId: String,
    val createdAtMillis: Long,
    val batchIndex: Int,
    val generatedAtPlatformRaw: String,
    val packJson: String,
)
