/*
 * Defines the Room table memoir_generation, with each row keyed by a string id. List-like data
 * such as selected years, ordered photo refs and blocks is stored as JSON text columns. Only
 * photoCap, variantJson and publishedDraftToken may be null.
 */
package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room maps each property to the column named in its ColumnInfo, or to the property name for title
 * and style. The nullable properties default to null, so callers can leave them out when building
 * a row.
 */
@Entity(tableName = "memoir_generation")
data class MemoirGenerationEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "created_at_millis") val createdAtMillis: Long,
    @ColumnInfo(name = "source_job_id") val sourceJobId: String,
    @ColumnInfo(name = "variant_id") val variantId: String,
    val title: String,
    @ColumnInfo(name = "cover_ref") val coverRef: String,
    val style: String,
    @ColumnInfo(name = "length_preset") val lengthPreset: String,
    @ColumnInfo(name = "photo_cap") val photoCap: Int? = null,
    @ColumnInfo(name = "billing_mode") val billingMode: String,
    @ColumnInfo(name = "credits_charged") val creditsCharged: Int,
    @ColumnInfo(name = "selected_years_json") val selectedYearsJson: String,
    @ColumnInfo(name = "ordered_photo_refs_json") val orderedPhotoRefsJson: String,
    @ColumnInfo(name = "blocks_json") val blocksJson: String,
    @ColumnInfo(name = "variant_json") val variantJson: String? = null,
    @ColumnInfo(name = "published_draft_token") val publishedDraftToken: String? = null,
)
