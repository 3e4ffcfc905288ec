package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per character sketch.
 */
@Entity(tableName = "character_sketch")
data class CharacterSketchEntity(
    @PrimaryKey val id: String,
    /** The sketch text. */
    @ColumnInfo(name = "sketch_text") val sketchText: String,
    @ColumnInfo(name = "created_at_millis") val createdAtMillis: Long,
)
