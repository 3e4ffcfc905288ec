/*
 * Holds one row of a Room query result, matching annotated properties to snake_case column names
 * and the others to columns named like the property.
 */
package com.sysatra.core.database

import androidx.room.ColumnInfo

/**
 * printedAtMillis reads the printed_at column, so the property name is not the column name. Both
 * raw fields stay nullable strings, and nothing is parsed here.
 */
data class LocalAssetScanCompletionProjection(
    val mediaId: Long,
    @ColumnInfo(name = "duplicate_group_id") val duplicateGroupId: String? = null,
    @ColumnInfo(name = "should_fold") val shouldFold: Boolean = false,
    @ColumnInfo(name = "content_kind_raw") val contentKindRaw: String? = null,
    @ColumnInfo(name = "user_marked_as_photo") val userMarkedAsPhoto: Boolean = false,
    @ColumnInfo(name = "user_override_raw") val userOverrideRaw: String? = null,
    val width: Int = 0,
    val height: Int = 0,
    @ColumnInfo(name = "printed_at") val printedAtMillis: Long? = null,
    @ColumnInfo(name = "is_blurry") val isBlurry: Boolean = false,
    @ColumnInfo(name = "has_closed_eyes") val hasClosedEyes: Boolean = false,
)
