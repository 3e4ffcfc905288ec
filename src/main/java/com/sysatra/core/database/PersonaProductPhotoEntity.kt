package com.sysatra.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * personaId is indexed because both the per-persona read and the remap filter on it.
 */
@Entity(
    tableName = "persona_product_photos",
    indices = [Index("personaId")],
)
data class PersonaProductPhotoEntity(
    @PrimaryKey val id: String,
    val personaId: String,
    val productName: String,
    val mediaId: Long,
    val uri: String,
    val embeddingBlob: ByteArray? = null,
    val embeddingModelRaw: String? = null,
    val createdAtMillis: Long,
)
