/*
 * Room entity for the photo_faces table, holding a face's four box edges, a quality score and an
 * optional embedding blob. Box and score columns default to 0 both in Kotlin and in SQL, so rows
 * inserted without them read back as zeros.
 */
package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Keyed by (mediaId, clusterId), so a media item holds at most one face row per cluster.
 */
@Entity(tableName = "photo_faces", primaryKeys = ["mediaId", "clusterId"])
data class PhotoFaceEntity(
    val mediaId: Long,
    val clusterId: String,
    @ColumnInfo(name = "bbox_left", defaultValue = "0") val bboxLeft: Float = 0f,
    @ColumnInfo(name = "bbox_top", defaultValue = "0") val bboxTop: Float = 0f,
    @ColumnInfo(name = "bbox_right", defaultValue = "0") val bboxRight: Float = 0f,
    @ColumnInfo(name = "bbox_bottom", defaultValue = "0") val bboxBottom: Float = 0f,
    @ColumnInfo(name = "quality_score", defaultValue = "0") val qualityScore: Float = 0f,
    val embedding: ByteArray? = null
) {
    /**
     * Passes the four stored edges to NormalizedFaceBox in left, top, right, bottom order; a row
     * with default columns yields all-zero edges.
     */
    fun boundingBox(): NormalizedFaceBox = NormalizedFaceBox(bboxLeft, bboxTop, bboxRight, bboxBottom)
}
