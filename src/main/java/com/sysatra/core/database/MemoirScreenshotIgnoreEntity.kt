/*
 * Holds one screenshot ref per row; the ref is the primary key, so each ref is stored at most
 * once.
 */
package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "memoir_screenshot_ignore")
data class MemoirScreenshotIgnoreEntity(
    @PrimaryKey @ColumnInfo(name = "screenshot_ref") val ref: String,
)
