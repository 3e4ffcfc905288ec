package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * local_asset_records, one row per media item. Methods taking an id list put every id in one IN
 * list, so callers with long lists go through the *Safe helpers in LocalAssetProjections, which
 * split them into chunks.
 */
@Dao
interface LocalAssetDao {

    // ---------- Whole rows ----------

    @Query("SELECT * FROM local_asset_records WHERE mediaId = :mediaId LIMIT 1")
    suspend fun getById(mediaId: Long): LocalAssetEntity?

    @Query("SELECT * FROM local_asset_records WHERE mediaId IN (:mediaIds)")
    suspend fun getByMediaIds(mediaIds: List<Long>): List<LocalAssetEntity>

    @Query("SELECT * FROM local_asset_records")
    suspend fun getAll(): List<LocalAssetEntity>

    @Query("SELECT mediaId FROM local_asset_records")
    suspend fun getAllMediaIds(): List<Long>

    /**
     * Rows whose server fingerprint is one of [fingerprintIds]; rows without one never match.
     */
    @Query("SELECT * FROM local_asset_records WHERE server_fingerprint_id IN (:fingerprintIds)")
    suspend fun getByFingerprintIds(fingerprintIds: List<String>): List<LocalAssetEntity>

    @Query("SELECT * FROM local_asset_records WHERE burst_group_id = :burstGroupId")
    suspend fun getByBurstGroupId(burstGroupId: String): List<LocalAssetEntity>

    @Query("SELECT * FROM local_asset_records WHERE duplicate_group_id = :duplicateGroupId")
    suspend fun getByDuplicateGroupId(duplicateGroupId: String): List<LocalAssetEntity>

    @Query("SELECT * FROM local_asset_records WHERE print_order_id = :orderId")
    suspend fun getByPrintOrderId(orderId: String): List<LocalAssetEntity>

    /** Indexed rows that carry a non-blank pHash. */
    @Query(
        """
        SELECT * FROM local_asset_records
        WHERE indexed_at IS NOT NULL AND pHash IS NOT NULL AND pHash != ''
        """
    )
    suspend fun getIndexedWithPhash(): List<LocalAssetEntity>

    /** Indexed rows taken between [startMillis] and [endMillis], both ends included. */
    @Query(
        """
        SELECT * FROM local_asset_records
        WHERE indexed_at IS NOT NULL
          AND dateTakenMillis BETWEEN :startMillis AND :endMillis
        """
    )
    suspend fun getIndexedInDateRange(startMillis: Long, endMillis: Long): List<LocalAssetEntity>

    /**
     * A row whose mediaId already exists replaces the stored row in full.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entities: List<LocalAssetEntity>)

    /**
     * An existing row with the same mediaId is kept unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfAbsent(entity: LocalAssetEntity)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAllIfAbsent(entities: List<LocalAssetEntity>)

    @Query("DELETE FROM local_asset_records WHERE mediaId IN (:mediaIds)")
    suspend fun deleteByMediaIds(mediaIds: List<Long>)

    // ---------- Projections ----------

    @Query("SELECT $LOCAL_ASSET_GRID_PROJECTION_COLUMNS FROM local_asset_records WHERE mediaId IN (:mediaIds)")
    suspend fun getGridProjectionByMediaIds(mediaIds: List<Long>): List<LocalAssetGridProjection>

    @Query(
        "SELECT $LOCAL_ASSET_GRID_PROJECTION_COLUMNS FROM local_asset_records " +
            "WHERE server_fingerprint_id IN (:fingerprintIds)",
    )
    suspend fun getGridProjectionByFingerprintIds(fingerprintIds: List<String>): List<LocalAssetGridProjection>

    /**
     * Every row, hidden ones included, newest first; the picker applies its own filters.
     */
    @Query(
        "SELECT $LOCAL_ASSET_GRID_PROJECTION_COLUMNS FROM local_asset_records " +
            "ORDER BY dateTakenMillis DESC",
    )
    suspend fun getAlbumAddPickerGridProjections(): List<LocalAssetGridProjection>

    /** The [limit] most recently taken indexed rows that are not hidden. */
    @Query(
        "SELECT $LOCAL_ASSET_GRID_PROJECTION_COLUMNS FROM local_asset_records " +
            "WHERE indexed_at IS NOT NULL AND user_hidden_at IS NULL " +
            "ORDER BY dateTakenMillis DESC LIMIT :limit",
    )
    suspend fun getRecentGridProjection(limit: Int): List<LocalAssetGridProjection>

    /** Rows carrying a print mark, most recently printed first. */
    @Query(
        "SELECT $LOCAL_ASSET_GRID_PROJECTION_COLUMNS FROM local_asset_records " +
            "WHERE printed_at IS NOT NULL ORDER BY printed_at DESC",
    )
    suspend fun getPrintedAssets(): List<LocalAssetGridProjection>

    @Query("SELECT $LOCAL_ASSET_TIMELINE_PROJECTION_COLUMNS FROM local_asset_records WHERE mediaId IN (:mediaIds)")
    suspend fun getTimelineProjectionByMediaIds(mediaIds: List<Long>): List<LocalAssetTimelineProjection>

    @Query("SELECT $LOCAL_ASSET_RULE_MATCH_PROJECTION_COLUMNS FROM local_asset_records WHERE mediaId IN (:mediaIds)")
    suspend fun getRuleMatchProjectionByMediaIds(mediaIds: List<Long>): List<LocalAssetRuleMatchProjection>

    /**
     * The [limit] newest rows taken at or after [minDateTakenMillis]. Hidden rows are included;
     * their userHiddenAtMillis is set.
     */
    @Query(
        "SELECT $LOCAL_ASSET_RULE_MATCH_PROJECTION_COLUMNS FROM local_asset_records " +
            "WHERE dateTakenMillis >= :minDateTakenMillis " +
            "ORDER BY dateTakenMillis DESC LIMIT :limit",
    )
    suspend fun getRuleMatchCandidatesSince(
        limit: Int,
        minDateTakenMillis: Long,
    ): List<LocalAssetRuleMatchProjection>

    @Query("SELECT $LOCAL_ASSET_CATALOG_GROUP_PROJECTION_COLUMNS FROM local_asset_records WHERE mediaId IN (:mediaIds)")
    suspend fun getCatalogGroupProjectionByMediaIds(mediaIds: List<Long>): List<LocalAssetCatalogGroupProjection>

    @Query("SELECT $LOCAL_ASSET_PERSON_PHOTO_PROJECTION_COLUMNS FROM local_asset_records WHERE mediaId IN (:mediaIds)")
    suspend fun getPersonPhotoProjectionByMediaIds(mediaIds: List<Long>): List<LocalAssetPersonPhotoProjection>

    @Query("SELECT $LOCAL_ASSET_UNSEEN_DATE_PROJECTION_COLUMNS FROM local_asset_records WHERE mediaId IN (:mediaIds)")
    suspend fun getUnseenDateProjectionByMediaIds(mediaIds: List<Long>): List<LocalAssetUnseenDateProjection>

    @Query(
        "SELECT $LOCAL_ASSET_SCAN_COMPLETION_PROJECTION_COLUMNS FROM local_asset_records " +
            "WHERE indexed_at IS NOT NULL",
    )
    suspend fun getIndexedScanCompletionProjections(): List<LocalAssetScanCompletionProjection>

    @Query("SELECT mediaId, color_feature_blob FROM local_asset_records WHERE mediaId IN (:mediaIds)")
    suspend fun getColorFeatureProjections(mediaIds: List<Long>): List<LocalAssetColorFeatureProjection>

    /** Every row that has a stored CLIP embedding, in any format. */
    @Query("SELECT mediaId, clip_embedding FROM local_asset_records WHERE clip_embedding IS NOT NULL")
    suspend fun getClipEmbeddingProjections(): List<LocalAssetClipEmbeddingProjection>

    @Query("SELECT mediaId, clip_embedding FROM local_asset_records WHERE mediaId IN (:mediaIds)")
    suspend fun getClipEmbeddingProjectionsByMediaIds(mediaIds: List<Long>): List<LocalAssetClipEmbeddingProjection>

    /** Rows that have a server fingerprint. */
    @Query("SELECT mediaId, server_fingerprint_id FROM local_asset_records WHERE server_fingerprint_id IS NOT NULL")
    suspend fun getFingerprintIndex(): List<LocalAssetFingerprintIndex>

    @Query("SELECT mediaId, server_fingerprint_id FROM local_asset_records WHERE mediaId IN (:mediaIds)")
    suspend fun getFingerprintIndexByMediaIds(mediaIds: List<Long>): List<LocalAssetFingerprintIndex>

    /** Rows with a non-blank pHash. */
    @Query("SELECT mediaId, pHash FROM local_asset_records WHERE pHash IS NOT NULL AND pHash != ''")
    suspend fun getPhashEmbeddingIndex(): List<LocalAssetPhashIndex>

    /** At most [limit] rows with a non-blank pHash, in mediaId order. */
    @Query(
        """
        SELECT mediaId, pHash FROM local_asset_records
        WHERE pHash IS NOT NULL AND pHash != ''
        ORDER BY mediaId LIMIT :limit
        """
    )
    suspend fun getPhashIndex(limit: Int): List<LocalAssetPhashIndex>

    /** Every row's index checkpoint; indexedAt is null for rows never content-indexed. */
    @Query("SELECT mediaId, indexed_at FROM local_asset_records")
    suspend fun getAllIndexCheckpoints(): List<LocalAssetIndexCheckpoint>

    @Query(
        """
        SELECT mediaId, latitude, longitude, place_metadata_fingerprint, place_metadata_confirmed_at,
            width, height, indexed_at
        FROM local_asset_records WHERE mediaId IN (:mediaIds)
        """
    )
    suspend fun getGpsSlots(mediaIds: List<Long>): List<LocalAssetGpsSlot>

    @Query(
        """
        SELECT mediaId, uri, duration_ms, is_live_photo, content_kind_raw, dateTakenMillis,
            latitude, longitude, width, height, place_name
        FROM local_asset_records WHERE mediaId IN (:mediaIds)
        """
    )
    suspend fun getMemoirThumbProjections(mediaIds: List<Long>): List<MemoirThumbProjection>

    /** The ids among [mediaIds] whose face scan found at least one face. */
    @Query("SELECT mediaId FROM local_asset_records WHERE mediaId IN (:mediaIds) AND face_count > 0")
    suspend fun getFaceContainingMediaIds(mediaIds: List<Long>): List<Long>

    // ---------- Index progress ----------

    @Query("SELECT mediaId FROM local_asset_records WHERE indexed_at IS NOT NULL")
    suspend fun getIndexedMediaIds(): List<Long>

    /** Any one content-indexed mediaId, or null when nothing is indexed. */
    @Query("SELECT mediaId FROM local_asset_records WHERE indexed_at IS NOT NULL LIMIT 1")
    suspend fun anyIndexedMediaId(): Long?

    @Query("SELECT COUNT(*) FROM local_asset_records WHERE indexed_at IS NOT NULL")
    suspend fun countIndexed(): Int

    @Query("SELECT COUNT(*) FROM local_asset_records WHERE indexed_at IS NOT NULL AND content_kind_raw IS NOT 'video'")
    suspend fun countIndexedNonVideoAssets(): Int

    @Query("SELECT COUNT(*) FROM local_asset_records WHERE indexed_at IS NOT NULL AND face_count > 0")
    suspend fun countIndexedWithDetectedFaces(): Int

    @Query("SELECT COUNT(*) FROM local_asset_records WHERE burst_group_id IS NOT NULL AND burst_group_id != ''")
    suspend fun countBurstTagged(): Int

    /**
     * Indexed non-video rows whose face index must run again: a negative face count, a version
     * below [minClosedEyesVersion], or zero faces at a version below [minFaceVersion]. This is the
     * needsFaceIndex rule of FaceIndexConfig.
     */
    @Query(
        """
        SELECT COUNT(*) FROM local_asset_records
        WHERE indexed_at IS NOT NULL AND content_kind_raw IS NOT 'video'
          AND (face_count < 0 OR face_index_version < :minClosedEyesVersion
            OR (face_index_version < :minFaceVersion AND face_count = 0))
        """
    )
    suspend fun countIndexedWithStaleFaceIndex(minFaceVersion: Int, minClosedEyesVersion: Int): Int

    /** The ids counted by [countIndexedWithStaleFaceIndex]. */
    @Query(
        """
        SELECT mediaId FROM local_asset_records
        WHERE indexed_at IS NOT NULL AND content_kind_raw IS NOT 'video'
          AND (face_count < 0 OR face_index_version < :minClosedEyesVersion
            OR (face_index_version < :minFaceVersion AND face_count = 0))
        """
    )
    suspend fun getIndexedMediaIdsWithStaleFaceIndex(minFaceVersion: Int, minClosedEyesVersion: Int): List<Long>

    /**
     * Indexed non-video rows with a pHash, the ones the CLIP embedding backfill covers.
     */
    @Query(
        """
        SELECT COUNT(*) FROM local_asset_records
        WHERE indexed_at IS NOT NULL AND content_kind_raw IS NOT 'video'
          AND pHash IS NOT NULL AND pHash != ''
        """
    )
    suspend fun countSemanticEligibleAssets(): Int

    /**
     * Eligible rows whose embedding is in a current format: 768 float32 values (3072 bytes) or
     * 768 float16 values (1536 bytes), as in ClipEmbeddingBlob.isCurrent.
     */
    @Query(
        """
        SELECT COUNT(*) FROM local_asset_records
        WHERE indexed_at IS NOT NULL AND content_kind_raw IS NOT 'video'
          AND pHash IS NOT NULL AND pHash != ''
          AND length(clip_embedding) IN (3072, 1536)
        """
    )
    suspend fun countIndexedWithCurrentClipEmbedding(): Int

    /** Eligible rows with no embedding or one in an outdated format. */
    @Query(
        """
        SELECT COUNT(*) FROM local_asset_records
        WHERE indexed_at IS NOT NULL AND content_kind_raw IS NOT 'video'
          AND pHash IS NOT NULL AND pHash != ''
          AND (clip_embedding IS NULL OR length(clip_embedding) NOT IN (3072, 1536))
        """
    )
    suspend fun countIndexedWithStaleClipEmbedding(): Int

    /** The ids counted by [countIndexedWithStaleClipEmbedding]. */
    @Query(
        """
        SELECT mediaId FROM local_asset_records
        WHERE indexed_at IS NOT NULL AND content_kind_raw IS NOT 'video'
          AND pHash IS NOT NULL AND pHash != ''
          AND (clip_embedding IS NULL OR length(clip_embedding) NOT IN (3072, 1536))
        """
    )
    suspend fun getIndexedMediaIdsWithStaleClipEmbedding(): List<Long>

    /** Indexed non-video rows without a pHash. */
    @Query(
        """
        SELECT mediaId FROM local_asset_records
        WHERE indexed_at IS NOT NULL AND content_kind_raw IS NOT 'video'
          AND (pHash IS NULL OR pHash = '')
        """
    )
    suspend fun getIndexedMediaIdsMissingFingerprint(): List<Long>

    /**
     * Indexed rows the content classifier must run on again: no content kind, a classifier
     * version below [targetVersion], or a revision other than [model].
     */
    @Query(
        """
        SELECT COUNT(*) FROM local_asset_records
        WHERE indexed_at IS NOT NULL
          AND (content_kind_raw IS NULL OR content_classifier_version < :targetVersion
            OR classify_revision IS NOT :model)
        """
    )
    suspend fun countStaleClassifierRecords(targetVersion: Int, model: String): Int

    /** At most [limit] of the rows counted by [countStaleClassifierRecords], newest first. */
    @Query(
        """
        SELECT mediaId FROM local_asset_records
        WHERE indexed_at IS NOT NULL
          AND (content_kind_raw IS NULL OR content_classifier_version < :targetVersion
            OR classify_revision IS NOT :model)
        ORDER BY dateTakenMillis DESC LIMIT :limit
        """
    )
    suspend fun getStaleClassifierMediaIds(limit: Int, targetVersion: Int, model: String): List<Long>

    /**
     * Clears the content checkpoint when the stored size differs from the given one. A width or
     * height of 0, on either side, never counts as a change.
     */
    @Query(
        """
        UPDATE local_asset_records SET indexed_at = NULL
        WHERE mediaId = :localAssetId
          AND ((:width > 0 AND width > 0 AND width != :width)
            OR (:height > 0 AND height > 0 AND height != :height))
        """
    )
    suspend fun clearContentCheckpointIfSizeChanged(localAssetId: Long, width: Int, height: Int)

    /**
     * Resets the face index of every row so faces are scanned again; indexed_at stays. Returns the
     * number of rows changed.
     */
    @Query(
        """
        UPDATE local_asset_records SET face_count = -1, face_index_version = 0
        WHERE face_count != -1 OR face_index_version != 0
        """
    )
    suspend fun resetFaceIndexKeepingContentCheckpoint(): Int

    @Query("UPDATE local_asset_records SET face_count = :faceCount, face_index_version = :version WHERE mediaId = :mediaId")
    suspend fun updateFaceIndex(mediaId: Long, faceCount: Int, version: Int)

    @Query("UPDATE local_asset_records SET has_closed_eyes = :hasClosedEyes WHERE mediaId = :mediaId")
    suspend fun updateClosedEyes(mediaId: Long, hasClosedEyes: Boolean)

    @Query("UPDATE local_asset_records SET color_feature_blob = :blob WHERE mediaId = :mediaId")
    suspend fun updateColorFeatureBlob(mediaId: Long, blob: ByteArray)

    @Query("UPDATE local_asset_records SET dateTakenMillis = :dateTakenMillis WHERE mediaId = :mediaId")
    suspend fun updateDateTakenMillis(mediaId: Long, dateTakenMillis: Long)

    @Query("UPDATE local_asset_records SET is_live_photo = 1 WHERE mediaId = :mediaId")
    suspend fun markLivePhoto(mediaId: Long)

    // ---------- Server fingerprints ----------

    /**
     * Writes [fingerprint] only while the row has none. Returns 1 when the row was changed, 0
     * otherwise.
     */
    @Query(
        """
        UPDATE local_asset_records
        SET server_fingerprint_id = :fingerprint, server_synced_at = :preparedAt
        WHERE mediaId = :mediaId AND (server_fingerprint_id IS NULL OR server_fingerprint_id = '')
        """
    )
    suspend fun markFingerprintIfAbsent(mediaId: Long, fingerprint: String, preparedAt: Long): Int

    @Query(
        """
        UPDATE local_asset_records
        SET server_fingerprint_id = :fingerprintId, server_synced_at = :syncedAtMillis
        WHERE mediaId = :mediaId
        """
    )
    suspend fun markSynced(mediaId: Long, fingerprintId: String, syncedAtMillis: Long)

    /** Drops every server fingerprint; returns the number of rows that had one. */
    @Query(
        """
        UPDATE local_asset_records SET server_fingerprint_id = NULL, server_synced_at = NULL
        WHERE server_fingerprint_id IS NOT NULL
        """
    )
    suspend fun clearAllFingerprintIds(): Int

    // ---------- Hidden, favourites, duplicates, screenshots ----------

    @Query("SELECT mediaId FROM local_asset_records WHERE user_hidden_at IS NOT NULL")
    suspend fun getHiddenMediaIds(): List<Long>

    @Query("SELECT COUNT(*) FROM local_asset_records WHERE user_hidden_at IS NOT NULL")
    suspend fun countHidden(): Int

    @Query("SELECT COUNT(*) FROM local_asset_records WHERE is_favorite = 1 AND user_hidden_at IS NULL")
    suspend fun countVisibleFavorites(): Int

    /** Visible rows in any duplicate group; each member counts, so a group of 3 adds 3. */
    @Query("SELECT COUNT(*) FROM local_asset_records WHERE duplicate_group_id IS NOT NULL AND user_hidden_at IS NULL")
    suspend fun countVisibleDuplicateMembers(): Int

    /** Member count of every non-blank duplicate group, hidden members included. */
    @Query(
        """
        SELECT duplicate_group_id AS groupId, COUNT(*) AS memberCount FROM local_asset_records
        WHERE duplicate_group_id IS NOT NULL AND duplicate_group_id != ''
        GROUP BY duplicate_group_id
        """
    )
    suspend fun getDuplicateGroupMemberCounts(): List<DuplicateGroupMemberCount>

    /** At most [limit] visible screen captures, newest first. */
    @Query(
        """
        SELECT mediaId, uri, dateTakenMillis FROM local_asset_records
        WHERE content_kind_raw = 'screenCapture' AND user_hidden_at IS NULL
        ORDER BY dateTakenMillis DESC LIMIT :limit
        """
    )
    suspend fun getScreenshotAssets(limit: Int): List<ScreenshotAssetProjection>

    // ---------- Memoir ----------

    /** Rows that are neither hidden nor folded away, oldest first. */
    @Query(
        """
        SELECT mediaId, uri, dateTakenMillis, pHash, burst_group_id, duplicate_group_id, latitude,
            longitude, content_kind_raw, memory_score, user_hidden_at, face_count, is_blurry,
            has_closed_eyes, is_live_photo, duration_ms, place_name, vision_top_labels_json
        FROM local_asset_records
        WHERE user_hidden_at IS NULL AND should_fold = 0
        ORDER BY dateTakenMillis ASC
        """
    )
    suspend fun getMemoirEligibleAssets(): List<MemoirAssetProjection>

    /** The number of rows [getMemoirEligibleAssets] returns. */
    @Query("SELECT COUNT(*) FROM local_asset_records WHERE user_hidden_at IS NULL AND should_fold = 0")
    suspend fun countMemoirEligibleAssets(): Int

    /**
     * Distinct geocoding grid cells (GeocodingGridKey) among the memoir-eligible rows with
     * coordinates whose cache entry is missing, pending, or failed fewer than [maxAttempts] times.
     */
    @Query(
        """
        SELECT COUNT(*) FROM (
            SELECT DISTINCT CAST(latitude * 100.0 AS INTEGER) || ':' || CAST(longitude * 100.0 AS INTEGER)
                AS grid_key
            FROM local_asset_records
            WHERE user_hidden_at IS NULL AND should_fold = 0
              AND latitude IS NOT NULL AND longitude IS NOT NULL
        ) AS cells
        LEFT JOIN geocoding_cache ON geocoding_cache.gridKey = cells.grid_key
        WHERE geocoding_cache.gridKey IS NULL
           OR geocoding_cache.geocoding_state = 'pending'
           OR (geocoding_cache.geocoding_state = 'failed'
             AND geocoding_cache.geocoding_attempts < :maxAttempts)
        """
    )
    suspend fun countMemoirPendingGeocoding(maxAttempts: Int): Int

    // ---------- Wishlist ----------

    /** Rows with both coordinates, newest first. */
    @Query(
        """
        SELECT mediaId, uri, dateTakenMillis, latitude, longitude,
            content_kind_raw IS 'video' AS isVideo, duration_ms AS durationMs,
            burst_group_id AS burstGroupId, duplicate_group_id AS duplicateGroupId,
            burst_representative AS isBurstRepresentative,
            duplicate_representative AS isDuplicateRepresentative,
            user_burst_detached AS burstDetached
        FROM local_asset_records
        WHERE latitude IS NOT NULL AND longitude IS NOT NULL
        ORDER BY dateTakenMillis DESC
        """
    )
    suspend fun listWishlistGpsStills(): List<WishlistGpsStillRow>

    /** Rows missing either coordinate, newest first. */
    @Query(
        """
        SELECT mediaId, uri, dateTakenMillis, content_kind_raw IS 'video' AS isVideo,
            duration_ms AS durationMs
        FROM local_asset_records
        WHERE latitude IS NULL OR longitude IS NULL
        ORDER BY dateTakenMillis DESC
        """
    )
    suspend fun listWishlistUnlocatedAssets(): List<WishlistUnlocatedAssetRow>

    // ---------- Place metadata ----------

    @Query("SELECT COUNT(*) FROM local_asset_records")
    suspend fun countAccessibleAssets(): Int

    @Query("SELECT COUNT(*) FROM local_asset_records WHERE place_metadata_confirmed_at IS NOT NULL")
    suspend fun countPlaceMetadataConfirmed(): Int

    @Query("SELECT mediaId FROM local_asset_records WHERE place_metadata_confirmed_at IS NULL LIMIT :limit")
    suspend fun getPlaceMetadataUnconfirmedMediaIds(limit: Int): List<Long>

    /**
     * Stores the confirmed coordinates and fingerprint, stamped with the current time. When the
     * coordinates change, place_cluster_id is cleared so the cluster is assigned again.
     */
    @Query(
        """
        UPDATE local_asset_records
        SET place_metadata_fingerprint = :fingerprint,
            place_metadata_confirmed_at = CAST(strftime('%s', 'now') AS INTEGER) * 1000,
            place_cluster_id = CASE
                WHEN latitude IS :latitude AND longitude IS :longitude THEN place_cluster_id
                ELSE NULL END,
            latitude = :latitude,
            longitude = :longitude
        WHERE mediaId = :mediaId
        """
    )
    suspend fun updatePlaceMetadata(mediaId: Long, fingerprint: String, latitude: Double?, longitude: Double?)

    /**
     * Confirms the place metadata of an existing row and refreshes the fields read with it. A
     * capture time, width or height of 0 keeps the stored value, a null [contentKind] keeps the
     * stored kind, and changed coordinates clear place_cluster_id so the cluster is assigned again.
     */
    @Query(
        """
        UPDATE local_asset_records
        SET uri = :sourceUri,
            place_metadata_fingerprint = :sourceFingerprint,
            place_metadata_confirmed_at = :metadataIndexedAt,
            place_cluster_id = CASE
                WHEN latitude IS :latitude AND longitude IS :longitude THEN place_cluster_id
                ELSE NULL END,
            latitude = :latitude,
            longitude = :longitude,
            dateTakenMillis = CASE WHEN :capturedAtMs > 0 THEN :capturedAtMs ELSE dateTakenMillis END,
            width = CASE WHEN :width > 0 THEN :width ELSE width END,
            height = CASE WHEN :height > 0 THEN :height ELSE height END,
            content_kind_raw = COALESCE(:contentKind, content_kind_raw),
            duration_ms = :durationMs
        WHERE mediaId = :localAssetId
        """
    )
    suspend fun confirmPlaceMetadata(
        localAssetId: Long,
        sourceUri: String,
        sourceFingerprint: String,
        metadataIndexedAt: Long,
        latitude: Double?,
        longitude: Double?,
        capturedAtMs: Long,
        width: Int,
        height: Int,
        contentKind: String?,
        durationMs: Long,
    )

    /**
     * Writes new coordinates, or clears them with nulls. place_cluster_id is cleared so the
     * cluster is assigned again from the new coordinates.
     */
    @Query(
        """
        UPDATE local_asset_records
        SET latitude = :latitude, longitude = :longitude, place_cluster_id = NULL
        WHERE mediaId = :mediaId
        """
    )
    suspend fun replaceCapturedLocation(mediaId: Long, latitude: Double?, longitude: Double?)

    /**
     * Visible rows with coordinates whose geocoding grid cell (GeocodingGridKey) failed at least
     * [maxAttempts] times, newest first, at most [limit].
     */
    @Query(
        """
        SELECT local_asset_records.mediaId, local_asset_records.uri,
            local_asset_records.dateTakenMillis, local_asset_records.width,
            local_asset_records.height, local_asset_records.latitude,
            local_asset_records.longitude, geocoding_cache.gridKey AS gridKey
        FROM local_asset_records
        JOIN geocoding_cache ON geocoding_cache.gridKey =
            CAST(local_asset_records.latitude * 100.0 AS INTEGER) || ':' ||
            CAST(local_asset_records.longitude * 100.0 AS INTEGER)
        WHERE local_asset_records.latitude IS NOT NULL
          AND local_asset_records.longitude IS NOT NULL
          AND local_asset_records.user_hidden_at IS NULL
          AND geocoding_cache.geocoding_state = 'failed'
          AND geocoding_cache.geocoding_attempts >= :maxAttempts
        ORDER BY local_asset_records.dateTakenMillis DESC
        LIMIT :limit
        """
    )
    suspend fun getUnrecognizedPlaceAssets(maxAttempts: Int, limit: Int): List<UnrecognizedPlaceAssetProjection>

    // ---------- Place clusters ----------

    /** At most [limit] rows with coordinates and no place cluster yet. */
    @Query(
        """
        SELECT mediaId, latitude, longitude FROM local_asset_records
        WHERE latitude IS NOT NULL AND longitude IS NOT NULL AND place_cluster_id IS NULL
        LIMIT :limit
        """
    )
    suspend fun gpsMissingClusterId(limit: Int): List<GpsClusterSeed>

    @Query("UPDATE local_asset_records SET place_cluster_id = :clusterId WHERE mediaId = :mediaId")
    suspend fun updatePlaceClusterId(mediaId: Long, clusterId: String)

    /** At most [limit] place cluster ids used by assets that have no geocoding_clusters row. */
    @Query(
        """
        SELECT DISTINCT place_cluster_id FROM local_asset_records
        WHERE place_cluster_id IS NOT NULL
          AND place_cluster_id NOT IN (SELECT id FROM geocoding_clusters)
        LIMIT :limit
        """
    )
    suspend fun clusterIdsMissingRow(limit: Int): List<String>

    @Query(
        """
        SELECT place_cluster_display_name FROM local_asset_records
        WHERE place_cluster_id = :clusterId
          AND place_cluster_display_name IS NOT NULL AND place_cluster_display_name != ''
        LIMIT 1
        """
    )
    suspend fun anyClusterDisplayName(clusterId: String): String?

    @Query(
        """
        SELECT place_name FROM local_asset_records
        WHERE place_cluster_id = :clusterId AND place_name IS NOT NULL AND place_name != ''
        LIMIT 1
        """
    )
    suspend fun anyPlaceNameInCluster(clusterId: String): String?

    /** The lowest mediaId in the cluster, or null when no asset uses it. */
    @Query("SELECT mediaId FROM local_asset_records WHERE place_cluster_id = :clusterId ORDER BY mediaId LIMIT 1")
    suspend fun representativeMediaId(clusterId: String): Long?

    @Query("SELECT mediaId FROM local_asset_records WHERE place_cluster_id = :clusterId")
    suspend fun mediaIdsInCluster(clusterId: String): List<Long>

    @Query(
        """
        UPDATE local_asset_records
        SET place_cluster_display_name = :clusterDisplayName, place_name = :placeName
        WHERE mediaId = :mediaId
        """
    )
    suspend fun updatePlaceNames(mediaId: Long, clusterDisplayName: String, placeName: String)
}
