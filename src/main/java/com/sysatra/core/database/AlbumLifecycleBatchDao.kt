package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface AlbumLifecycleBatchDao {
    /**
     * Replaces any row with the same batch_id, including its acked_at and dismissed_at values.
     */
    @Upsert
    suspend fun upsert(batch: AlbumLifecycleBatchEntity)

    @Query("SELECT * FROM album_lifecycle_batches WHERE batch_id = :batchId")
    suspend fun getBatch(batchId: String): AlbumLifecycleBatchEntity?

    @Query(
        "SELECT * FROM album_lifecycle_batches " +
            "WHERE dismissed_at IS NULL AND acked_at IS NULL " +
            "ORDER BY created_at ASC",
    )
    suspend fun getActiveBatches(): List<AlbumLifecycleBatchEntity>

    @Query("SELECT * FROM album_lifecycle_batches WHERE kind = :kindRaw ORDER BY created_at ASC")
    suspend fun getBatchesByKind(kindRaw: String): List<AlbumLifecycleBatchEntity>

    @Query(
        "SELECT * FROM album_lifecycle_batches " +
            "WHERE album_id = :albumId AND kind = :kindRaw " +
            "ORDER BY created_at ASC",
    )
    suspend fun getBatchesForAlbum(
        albumId: String,
        kindRaw: String,
    ): List<AlbumLifecycleBatchEntity>

    /**
     * Active means neither dismissed nor acked. If several match, the newest created_at wins.
     */
    @Query(
        "SELECT * FROM album_lifecycle_batches " +
            "WHERE album_id = :albumId AND kind = :kindRaw " +
            "AND dismissed_at IS NULL AND acked_at IS NULL " +
            "ORDER BY created_at DESC LIMIT 1",
    )
    suspend fun getActiveBatch(
        albumId: String,
        kindRaw: String,
    ): AlbumLifecycleBatchEntity?

    @Query(
        "UPDATE album_lifecycle_batches SET dismissed_at = :dismissedAtMillis " +
            "WHERE album_id = :albumId AND kind = :kindRaw " +
            "AND dismissed_at IS NULL AND acked_at IS NULL",
    )
    /**
     * Only active rows are touched, so earlier dismissals and acked batches keep their timestamps.
     */
    suspend fun dismissActiveBatches(
        albumId: String,
        kindRaw: String,
        dismissedAtMillis: Long,
    )

    /**
     * Rows with a null inference_profile never match, because SQL equality with NULL is not true.
     */
    @Query(
        "SELECT * FROM album_lifecycle_batches " +
            "WHERE album_id = :albumId AND kind = :kindRaw AND inference_profile = :profileRaw " +
            "AND dismissed_at IS NOT NULL AND acked_at IS NULL " +
            "ORDER BY dismissed_at DESC LIMIT 1",
    )
    suspend fun latestDismissedBatchWithProfile(
        albumId: String,
        kindRaw: String,
        profileRaw: String,
    ): AlbumLifecycleBatchEntity?
}
