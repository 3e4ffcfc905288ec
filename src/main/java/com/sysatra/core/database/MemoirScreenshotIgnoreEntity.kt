package com.sysatra.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The ref itself is the key, so each screenshot appears at most once.
 */
@Entity(tableName = "memoir_screenshot_ignores")
data class MemoirScreenshotIgnoreEntity(
    @PrimaryKey val screenshotRef: String,
)
