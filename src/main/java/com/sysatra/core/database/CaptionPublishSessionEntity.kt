package com.sysatra.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Persisted state of a caption publish session.
 */
@Entity(tableName = "caption_publish_session")
data class CaptionPublishSessionEntity(
    @PrimaryKey val id: String,
    val createdAtMillis: Long,
    val deliveredAtMillis: Long? = null,
    val platformRaw: String? = null,
    val finalCaptionText: String? = null,
    /** JSON array of photo refs. */
    val orderedRefsRaw: String = "[]",
    val personaIdRaw: String? = null,
    val deliverBatchIdRaw: String? = null,
    val generationBatchCount: Int = 0,
    val previewChannelRaw: String? = null,
    val collapsedGroupsJson: String? = null,
    val draftPoolPinnedRefsRaw: String? = null,
    val useWeatherInCopy: Boolean = true,
    val weatherSnapshotIdRaw: String? = null,
    val useMultiPlace: Boolean = false,
    val placeLabel: String? = null,
    val userPlaceIdRaw: String? = null,
    val inferredPlaceLabelsJson: String? = null,
    val factsJson: String? = null,
    val creditsPaid: Int = 0,
    val advancedGroupingJson: String? = null,
)
