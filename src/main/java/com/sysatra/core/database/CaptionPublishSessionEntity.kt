package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Persisted state of a caption publish session.
 */
@Entity(tableName = "caption_publish_sessions")
data class CaptionPublishSessionEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "created_at_millis") val createdAtMillis: Long,
    @ColumnInfo(name = "delivered_at_millis") val deliveredAtMillis: Long? = null,
    @ColumnInfo(name = "platform_raw") val platformRaw: String? = null,
    @ColumnInfo(name = "final_caption_text") val finalCaptionText: String? = null,
    /** JSON array of photo refs. */
    @ColumnInfo(name = "ordered_refs_raw") val orderedRefsRaw: String = "[]",
    @ColumnInfo(name = "persona_id_raw") val personaIdRaw: String? = null,
    @ColumnInfo(name = "deliver_batch_id_raw") val deliverBatchIdRaw: String? = null,
    @ColumnInfo(name = "generation_batch_count") val generationBatchCount: Int = 0,
    @ColumnInfo(name = "preview_channel_raw") val previewChannelRaw: String? = null,
    @ColumnInfo(name = "collapsed_groups_json") val collapsedGroupsJson: String? = null,
    @ColumnInfo(name = "draft_pool_pinned_refs_raw") val draftPoolPinnedRefsRaw: String? = null,
    @ColumnInfo(name = "use_weather_in_copy") val useWeatherInCopy: Boolean = true,
    @ColumnInfo(name = "weather_snapshot_id_raw") val weatherSnapshotIdRaw: String? = null,
    @ColumnInfo(name = "use_multi_place") val useMultiPlace: Boolean = false,
    @ColumnInfo(name = "place_label") val placeLabel: String? = null,
    @ColumnInfo(name = "user_place_id_raw") val userPlaceIdRaw: String? = null,
    @ColumnInfo(name = "inferred_place_labels_json") val inferredPlaceLabelsJson: String? = null,
    @ColumnInfo(name = "facts_json") val factsJson: String? = null,
    @ColumnInfo(name = "credits_paid", defaultValue = "0") val creditsPaid: Int = 0,
    @ColumnInfo(name = "advanced_grouping_json") val advancedGroupingJson: String? = null,
)
