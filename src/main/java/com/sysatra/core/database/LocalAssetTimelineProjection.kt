package com.sysatra.core.database

import androidx.room.ColumnInfo

/**
 * Narrow row for photos-timeline queries.
 */
data class LocalAssetTimelineProjection(
    val mediaId: Long,
    val dateTakenMillis: Long,
    @ColumnInfo(name = "duplicate_group_id") val duplicateGroupId: String? = null,
    @ColumnInfo(name = "duplicate_representative") val duplicateRepresentative: Boolean = false,
    @ColumnInfo(name = "burst_group_id") val burstGroupId: String? = null,
    @ColumnInfo(name = "burst_representative") val burstRepresentative: Boolean = true,
    @ColumnInfo(name = "should_fold") val shouldFold: Boolean = false,
    @ColumnInfo(name = "content_kind_raw") val contentKindRaw: String? = null,
    @ColumnInfo(name = "user_content_kind_locked") val userContentKindLocked: Boolean = false,
    @ColumnInfo(name = "user_marked_as_photo") val userMarkedAsPhoto: Boolean = false,
    @ColumnInfo(name = "user_override_raw") val userOverrideRaw: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @ColumnInfo(name = "fold_reasons_json") val foldReasonsJSON: String? = null,
    @ColumnInfo(name = "user_hidden_at") val userHiddenAtMillis: Long? = null,
    @ColumnInfo(name = "server_fingerprint_id") val serverFingerprintId: String? = null,
    @ColumnInfo(name = "printed_at") val printedAtMillis: Long? = null,
    @ColumnInfo(name = "is_blurry") val isBlurry: Boolean = false,
    @ColumnInfo(name = "has_closed_eyes") val hasClosedEyes: Boolean = false,
    @ColumnInfo(name = "indexed_at") val indexedAt: Long? = null,
    val width: Int = 0,
    val height: Int = 0,
    @ColumnInfo(name = "vision_top_labels_json") val visionTopLabelsJSON: String? = null,
    @ColumnInfo(name = "face_count") val faceCount: Int = -1,
    @ColumnInfo(name = "is_favorite") val isFavorite: Boolean = false,
    @ColumnInfo(name = "is_live_photo") val isLivePhoto: Boolean = false,
)
