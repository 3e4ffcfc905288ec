package com.sysatra.core.database

import androidx.room.ColumnInfo

/**
 * Projection of asset columns used for memoir generation.
 *
 * Carries the cluster signals ([pHash], [burstGroupId], [duplicateGroupId]) and the score signals
 * ([faceCount], [isBlurry], [hasClosedEyes], [isLivePhoto], [userHiddenAtMillis]) of each asset.
 */
data class MemoirAssetProjection(
    val mediaId: Long,
    val uri: String,
    val dateTakenMillis: Long,
    val pHash: String? = null,
    @ColumnInfo(name = "burst_group_id") val burstGroupId: String? = null,
    @ColumnInfo(name = "duplicate_group_id") val duplicateGroupId: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @ColumnInfo(name = "content_kind_raw") val contentKindRaw: String? = null,
    @ColumnInfo(name = "memory_score") val memoryScore: Double = 0.0,
    @ColumnInfo(name = "user_hidden_at") val userHiddenAtMillis: Long? = null,
    @ColumnInfo(name = "face_count") val faceCount: Int = -1,
    @ColumnInfo(name = "is_blurry") val isBlurry: Boolean = false,
    @ColumnInfo(name = "has_closed_eyes") val hasClosedEyes: Boolean = false,
    @ColumnInfo(name = "is_live_photo") val isLivePhoto: Boolean = false,
    @ColumnInfo(name = "duration_ms") val durationMs: Long = 0L,
    @ColumnInfo(name = "place_name") val placeName: String? = null,
    @ColumnInfo(name = "vision_top_labels_json") val visionTopLabelsJSON: String? = null,
)
