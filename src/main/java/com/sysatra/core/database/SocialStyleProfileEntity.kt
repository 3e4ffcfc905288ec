package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The columns carry no SQL defaults, so every insert writes each value, including the Kotlin
 * defaults.
 */
@Entity(tableName = "social_style_profiles")
data class SocialStyleProfileEntity(
    @PrimaryKey val scopeKey: String,
    @ColumnInfo(name = "tone_descriptor") val toneDescriptor: String = "",
    @ColumnInfo(name = "emoji_density") val emojiDensity: Double = 0.0,
    @ColumnInfo(name = "avg_caption_chars") val avgCaptionChars: Double = 0.0,
    @ColumnInfo(name = "avg_images_per_post") val avgImagesPerPost: Double = 0.0,
    @ColumnInfo(name = "beautify_intensity") val beautifyIntensity: Double = 0.0,
    @ColumnInfo(name = "subject_affinity_raw") val subjectAffinityRaw: String? = null,
    /** JSON array of strings. */
    @ColumnInfo(name = "disliked_phrasing_json") val dislikedPhrasingJson: String = "[]",
    /** JSON array of strings. */
    @ColumnInfo(name = "dropped_hashtags_json") val droppedHashtagsJson: String = "[]",
    @ColumnInfo(name = "sample_count") val sampleCount: Int = 0,
    @ColumnInfo(name = "last_rebuilt_at_millis") val lastRebuiltAtMillis: Long? = null,
)
