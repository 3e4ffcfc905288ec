package com.sysatra.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keyed by mediaId alone, so each media item holds at most one face row.
 */
@Entity(tableName = "photo_faces")
data class PhotoFaceEntity(
    @PrimaryKey val mediaId: Long,
    val clusterId: String,
    val bboxLeft: Float = 0f,
    val bboxTop: Float = 0f,
    val bboxRight: Float = 0f,
    val bboxBottom: Float = 0f,
    val qualityScore: Float = 0f,
    val embedding: ByteArray? = null
) {
    fun boundingBox(): NormalizedFaceBox = NormalizedFaceBox(bboxLeft, bboxTop, bboxRight, bboxBottom)
}
