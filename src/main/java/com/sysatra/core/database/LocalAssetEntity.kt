/*
 * Defines the Room entity behind the local_asset_records table, with one row per media item keyed
 * by mediaId. A row holds the item's URI and capture time, hashes and embedding bytes, burst and
 * duplicate grouping flags, content classification scores and labels, place data, print data,
 * face-scan results and user overrides. The class only holds values: Room builds the table columns
 * from its constructor properties and maps rows to and from it. Every property is a val, so code
 * that changes a row builds a new instance with copy().
 */
package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_asset_records")
data class LocalAssetEntity(
    @PrimaryKey val mediaId: Long,
    val uri: String,

    val dateTakenMillis: Long,

    @ColumnInfo(name = "exif_hash", defaultValue = "") val exifHash: String = "",
    val pHash: String? = null,
    @ColumnInfo(name = "clip_embedding") val clipEmbedding: ByteArray? = null,

    @ColumnInfo(name = "duplicate_group_id") val duplicateGroupId: String? = null,
    @ColumnInfo(name = "burst_group_id") val burstGroupId: String? = null,
    @ColumnInfo(name = "burst_representative") val burstRepresentative: Boolean = true,
    @ColumnInfo(name = "user_burst_detached") val userBurstDetached: Boolean = false,
    @ColumnInfo(name = "user_burst_representative_override") val userBurstRepresentativeOverride: Boolean = false,
    @ColumnInfo(name = "duplicate_representative") val duplicateRepresentative: Boolean = false,

    val latitude: Double? = null,
    val longitude: Double? = null,

    @ColumnInfo(name = "indexed_at") val indexedAt: Long? = null,

    val width: Int = 0,
    val height: Int = 0,

    @ColumnInfo(name = "server_fingerprint_id") val serverFingerprintId: String? = null,
    @ColumnInfo(name = "server_synced_at") val serverSyncedAt: Long? = null,

    @ColumnInfo(name = "should_fold") val shouldFold: Boolean = false,
    @ColumnInfo(name = "content_kind_raw") val contentKindRaw: String? = null,
    @ColumnInfo(name = "user_content_kind_locked", defaultValue = "0") val userContentKindLocked: Boolean = false,
    @ColumnInfo(name = "user_marked_as_photo") val userMarkedAsPhoto: Boolean = false,
    @ColumnInfo(name = "user_override_raw") val userOverrideRaw: String? = null,
    @ColumnInfo(name = "memory_score") val memoryScore: Double = 0.0,
    @ColumnInfo(name = "document_score") val documentScore: Double = 0.0,
    @ColumnInfo(name = "fold_reasons_json") val foldReasonsJSON: String? = null,
    @ColumnInfo(name = "scene_memory_score_raw") val sceneMemoryScoreRaw: Double? = null,
    @ColumnInfo(name = "scene_document_score_raw") val sceneDocumentScoreRaw: Double? = null,
    @ColumnInfo(name = "vision_top_labels_json") val visionTopLabelsJSON: String? = null,
    @ColumnInfo(name = "content_classifier_version") val contentClassifierVersion: Int = 0,
    @ColumnInfo(name = "classify_revision") val classifyRevision: String? = null,

    @ColumnInfo(name = "place_name") val placeName: String? = null,

    @ColumnInfo(name = "place_cluster_display_name") val placeClusterDisplayName: String? = null,

    @ColumnInfo(name = "user_hidden_at") val userHiddenAtMillis: Long? = null,

    @ColumnInfo(name = "printed_at") val printedAtMillis: Long? = null,
    @ColumnInfo(name = "print_order_id") val printOrderId: String? = null,
    @ColumnInfo(name = "print_source_raw") val printSourceRaw: String? = null,

    // Face clustering
    @ColumnInfo(name = "face_count") val faceCount: Int = -1,           // -1 = not yet scanned
    @ColumnInfo(name = "face_index_version") val faceIndexVersion: Int = 0,
    @ColumnInfo(name = "is_blurry", defaultValue = "0") val isBlurry: Boolean = false,
    @ColumnInfo(name = "has_closed_eyes", defaultValue = "0") val hasClosedEyes: Boolean = false,

    @ColumnInfo(name = "is_live_photo", defaultValue = "0") val isLivePhoto: Boolean = false,
    @ColumnInfo(name = "is_favorite", defaultValue = "0") val isFavorite: Boolean = false,
    @ColumnInfo(name = "color_feature_blob") val colorFeatureBlob: ByteArray? = null,
    /** Media duration in milliseconds, 0 if unknown. */
    @ColumnInfo(name = "duration_ms", defaultValue = "0") val durationMs: Long = 0,

    @ColumnInfo(name = "place_metadata_fingerprint") val placeMetadataFingerprint: String? = null,

    @ColumnInfo(name = "place_metadata_confirmed_at") val placeMetadataConfirmedAt: Long? = null,

    @ColumnInfo(name = "place_cluster_id") val placeClusterId: String? = null,
)
