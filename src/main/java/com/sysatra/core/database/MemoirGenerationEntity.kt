package com.sysatra.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per generated memoir. Lists and blocks are stored as JSON text; photoCap, variantJson
 * and publishedDraftToken default to null.
 */
@Entity(tableName = "memoir_generations")
data class MemoirGenerationEntity(
    @PrimaryKey val id: String,
    val createdAtMillis: Long,
    val sourceJobId: String,
    val variantId: String,
    val title: String,
    val coverRef: String,
    val style: String,
    val lengthPreset: String,
    val photoCap: Int? = null,
    val billingMode: String,
    val creditsCharged: Int,
    val selectedYearsJson: String,
    val orderedPhotoRefsJson: String,
    val blocksJson: String,
    val variantJson: String? = null,
    val publishedDraftToken: String? = null,
)
