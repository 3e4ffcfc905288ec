package com.sysatra.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per character sketch.
 */
@Entity(tableName = "character_sketch")
data class CharacterSketchEntity(
    @PrimaryKey val id: String,
    /** The sketch text. */
    val sketchText: String,
    val createdAtMillis: Long,
)
