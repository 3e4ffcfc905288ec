/*
 * Describes a row of memoir_material_entries, keyed by a string id and tied to a source screenshot
 * ref. It holds caption text, an optional platform and location, and a date split into nullable
 * year, month and day parts.
 */
package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Year, month and day are each nullable on their own, so a row may hold only a year.
 * postDateOverrideMillis stays null until it is set.
 */
@Entity(tableName = "memoir_material_entries")
data class MemoirMaterialEntryEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "source_screenshot_ref") val sourceScreenshotRef: String,
    @ColumnInfo(name = "platform_raw") val platformRaw: String?,
    val caption: String,
    val location: String?,
    @ColumnInfo(name = "determined_year") val determinedYear: Int?,
    @ColumnInfo(name = "determined_month") val determinedMonth: Int?,
    @ColumnInfo(name = "determined_day") val determinedDay: Int?,
    @ColumnInfo(name = "post_date_override_millis") val postDateOverrideMillis: Long?,
    @ColumnInfo(name = "captured_at_millis") val capturedAtMillis: Long,
    @ColumnInfo(name = "use_for_style_learning") val useForStyleLearning: Boolean,
    @ColumnInfo(name = "created_at_millis") val createdAtMillis: Long,
)
