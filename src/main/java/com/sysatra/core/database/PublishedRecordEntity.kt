package com.sysatra.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The indexes cover the filter columns of confirmedByUser, draftId and fingerprint queries;
 * platformRaw and renditionRef lookups scan the table.
 */
@Entity(
    tableName = "published_records",
    indices = [
        Index("confirmedByUser"),
        Index("draftId"),
        Index("sourceFingerprintId"),
    ],
)
/**
 * confirmedByUser defaults to true, so rows inserted without it are returned by every
 * confirmed-only query.
 */
data class PublishedRecordEntity(
    @PrimaryKey val id: String,
    val platformRaw: String,
    val publishedAtMillis: Long,
    val renditionRef: String,
    val sourceFingerprintId: String? = null,
    val captionText: String,
    val draftId: String,
    val batchId: String? = null,
    val sortIndex: Int? = null,
    val confirmedByUser: Boolean = true,
    /** See [PublishRecordSource]. */
    val sourceRaw: String = PublishRecordSource.APP_DRAFT,
    val personaIdRaw: String? = null,
)
