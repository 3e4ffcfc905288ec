package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Each defaultValue mirrors the Kotlin default, so a row inserted through SQL without that column
 * reads back the same as one built in code.
 */
@Entity(tableName = "social_style_profiles")
data class SocialStyleProfileEntity(
    @PrimaryKey val scopeKey: String,
    @ColumnInfo(defaultValue = "")
    val toneDescriptor: String = "",
    @ColumnInfo(defaultValue = "0")
    val emojiDensity: Double = 0.0,
    @ColumnInfo(defaultValue = "0")
    val avgCaptionChars: Double = 0.0,
    @ColumnInfo(defaultValue = "0")
    val avgImagesPerPost: Double = 0.0,
    @ColumnInfo(defaultValue = "0")
    val beautifyIntensity: Double = 0.0,
    @ColumnInfo(name = "subjectAffinityRaw")
    val subjectAffinityRaw: String? = null,
    /** JSON array of strings. */
    @ColumnInfo(defaultValue = "[]")
    val dislikedPhrasingJson: String = "[]",
    /** JSON array of strings. */
    @ColumnInfo(defaultValue = "[]")
    val droppedHashtagsJson: String = "[]",
    @ColumnInfo(defaultValue = "0")
    val sampleCount: Int = 0,
    val lastRebuiltAtMillis: Long? = null,
)
