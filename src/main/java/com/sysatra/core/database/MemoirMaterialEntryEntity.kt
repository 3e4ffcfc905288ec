package com.sysatra.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Year, month and day are nullable separately, so a date can be partial. A null
 * postDateOverrideMillis means no override is set.
 */
@Entity(tableName = "memoir_material_entries")
data class MemoirMaterialEntryEntity(
    @PrimaryKey val id: String,
    val sourceScreenshotRef: String,
    val platformRaw: String?,
    val caption: String,
    val location: String?,
    val determinedYear: Int?,
    val determinedMonth: Int?,
    val determinedDay: Int?,
    val postDateOverrideMillis: Long?,
    val capturedAtMillis: Long,
    val useForStyleLearning: Boolean,
    val createdAtMillis: Long,
)
