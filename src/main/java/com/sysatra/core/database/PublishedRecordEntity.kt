/*
 * Room row for one published rendition on a platform, tied to its draft and optionally to a source
 * fingerprint, batch and persona.
 */
package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The table has no secondary index, so every lookup other than by id scans it.
 */
@Entity(
    tableName = "published_records",
)
/**
 * confirmedByUser is stored as 0 or 1, and the DAO's confirmed_by_user = 1 filters depend on that.
 * Those reads skip unconfirmed rows, but draft and fingerprint updates and deletes still reach
 * them.
 */
data class PublishedRecordEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "platform_raw") val platformRaw: String,
    @ColumnInfo(name = "published_at_millis") val publishedAtMillis: Long,
    @ColumnInfo(name = "rendition_ref") val renditionRef: String,
    @ColumnInfo(name = "source_fingerprint_id") val sourceFingerprintId: String? = null,
    @ColumnInfo(name = "caption_text") val captionText: String,
    @ColumnInfo(name = "draft_id") val draftId: String,
    @ColumnInfo(name = "batch_id") val batchId: String? = null,
    @ColumnInfo(name = "sort_index") val sortIndex: Int? = null,
    @ColumnInfo(name = "confirmed_by_user") val confirmedByUser: Boolean = true,
    /** See [PublishRecordSource]. */
    @ColumnInfo(name = "source_raw") val sourceRaw: String = PublishRecordSource.APP_DRAFT,
    @ColumnInfo(name = "persona_id_raw") val personaIdRaw: String? = null,
)
