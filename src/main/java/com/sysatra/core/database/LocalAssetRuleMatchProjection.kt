/*
 * Carries one Room query row per media item, combining capture time, location, analysis scores and
 * labels, user flags and place names; annotated properties read snake_case columns, and the rest
 * match by property name.
 */
package com.sysatra.core.database

import androidx.room.ColumnInfo

/**
 * faceCount defaults to -1, while other numbers default to 0 or 0.0, flags to false and nullable
 * fields to null; userHiddenAtMillis and printedAtMillis read the user_hidden_at and printed_at
 * columns.
 */
data class LocalAssetRuleMatchProjection(
    val mediaId: Long,
    val dateTakenMillis: Long,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @ColumnInfo(name = "face_count") val faceCount: Int = -1,
    @ColumnInfo(name = "content_kind_raw") val contentKindRaw: String? = null,
    /** 文档分。 */
    @ColumnInfo(name = "document_score") val documentScore: Double = 0.0,
    @ColumnInfo(name = "user_hidden_at") val userHiddenAtMillis: Long? = null,
    @ColumnInfo(name = "user_marked_as_photo") val userMarkedAsPhoto: Boolean = false,
    @ColumnInfo(name = "should_fold") val shouldFold: Boolean = false,
    @ColumnInfo(name = "indexed_at") val indexedAt: Long? = null,
    val width: Int = 0,
    val height: Int = 0,
    @ColumnInfo(name = "printed_at") val printedAtMillis: Long? = null,
    @ColumnInfo(name = "place_name") val placeName: String? = null,
    @ColumnInfo(name = "place_cluster_display_name") val placeClusterDisplayName: String? = null,
    /** 服务端指纹 id。 */
    @ColumnInfo(name = "server_fingerprint_id") val serverFingerprintId: String? = null,
    /** 纪念意义分。 */
    @ColumnInfo(name = "memory_score") val memoryScore: Double = 0.0,
    /** 视觉 top 标签（JSON 文本）。 */
    @ColumnInfo(name = "vision_top_labels_json") val visionTopLabelsJSON: String? = null
)
