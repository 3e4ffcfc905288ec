package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The (persona_id, product_name) index leads with persona_id, so both the per-persona read and the
 * remap filter can use it.
 */
@Entity(
    tableName = "persona_product_photos",
    indices = [Index("persona_id", "product_name")],
)
data class PersonaProductPhotoEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "persona_id") val personaId: String,
    @ColumnInfo(name = "product_name") val productName: String,
    @ColumnInfo(name = "media_id") val mediaId: Long,
    val uri: String,
    @ColumnInfo(name = "embedding_blob") val embeddingBlob: ByteArray? = null,
    @ColumnInfo(name = "embedding_model_raw") val embeddingModelRaw: String? = null,
    @ColumnInfo(name = "created_at_millis") val createdAtMillis: Long,
)
