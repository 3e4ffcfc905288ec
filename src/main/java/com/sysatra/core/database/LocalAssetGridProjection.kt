/*
 * Carries the per-item fields a grid reads from Room: the item's id, uri and capture time, its
 * burst and duplicate grouping, hidden and printed state, content kind, live-photo flag, location
 * and duration.
 */
package com.sysatra.core.database

import androidx.room.ColumnInfo

/**
 * Unannotated properties bind to result columns with the same name, and annotated ones bind to the
 * snake_case names given. burstRepresentative defaults to true while duplicateRepresentative
 * defaults to false, so an item built without grouping data is representative for bursts only.
 */
data class LocalAssetGridProjection(
    val mediaId: Long,
    val uri: String,
    val dateTakenMillis: Long,
    @ColumnInfo(name = "server_fingerprint_id") val serverFingerprintId: String? = null,
    @ColumnInfo(name = "burst_group_id") val burstGroupId: String? = null,
    @ColumnInfo(name = "burst_representative") val burstRepresentative: Boolean = true,
    @ColumnInfo(name = "duplicate_group_id") val duplicateGroupId: String? = null,
    @ColumnInfo(name = "duplicate_representative") val duplicateRepresentative: Boolean = false,
    @ColumnInfo(name = "user_hidden_at") val userHiddenAtMillis: Long? = null,
    @ColumnInfo(name = "printed_at") val printedAtMillis: Long? = null,
    @ColumnInfo(name = "print_source_raw") val printSourceRaw: String? = null,
    @ColumnInfo(name = "content_kind_raw") val contentKindRaw: String? = null,
    @ColumnInfo(name = "is_live_photo") val isLivePhoto: Boolean = false,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @ColumnInfo(name = "duration_ms") val durationMs: Long = 0L,
)
