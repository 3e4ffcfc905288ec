/*
 * Reads and updates the album lifecycle ledger through Room, where each row is keyed by batch_id
 * and counts as active until dismissed_at_millis or acked_at_millis is set. Lookups filter by
 * album and kind_raw and return the newest created_at_millis first. Dismissing the active batches
 * for an album and kind empties the slot that getActiveBatch reads.
 */
package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AlbumLifecycleBatchDao {
    /**
     * Replaces any row with the same batch_id, including its acked_at_millis and
     * dismissed_at_millis values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(batch: AlbumLifecycleBatchEntity)

    @Query(
        """
        SELECT * FROM album_lifecycle_batches
        WHERE batch_id = :batchId
        LIMIT 1
        """
    )
    suspend fun getBatch(batchId: String): AlbumLifecycleBatchEntity?

    @Query(
        """
        SELECT * FROM album_lifecycle_batches
        WHERE dismissed_at_millis IS NULL AND acked_at_millis IS NULL
        ORDER BY created_at_millis DESC
        """
    )
    /**
     * Spans every album and kind. A row with hidden_until_millis set still appears here, because
     * that column is not checked.
     */
    suspend fun getActiveBatches(): List<AlbumLifecycleBatchEntity>

    @Query(
        """
        SELECT * FROM album_lifecycle_batches
        WHERE kind_raw = :kindRaw
        ORDER BY created_at_millis DESC
        """
    )
    suspend fun getBatchesByKind(kindRaw: String): List<AlbumLifecycleBatchEntity>

    @Query(
        """
        SELECT * FROM album_lifecycle_batches
        WHERE album_id = :albumId AND kind_raw = :kindRaw
        ORDER BY created_at_millis DESC
        """
    )
    suspend fun getBatchesForAlbum(
        albumId: String,
        kindRaw: String,
    ): List<AlbumLifecycleBatchEntity>

    /**
     * Active means neither dismissed nor acked. If several match, the newest created_at_millis
     * wins.
     */
    @Query(
        """
        SELECT * FROM album_lifecycle_batches
        WHERE album_id = :albumId AND kind_raw = :kindRaw
          AND dismissed_at_millis IS NULL AND acked_at_millis IS NULL
        ORDER BY created_at_millis DESC LIMIT 1
        """
    )
    suspend fun getActiveBatch(
        albumId: String,
        kindRaw: String,
    ): AlbumLifecycleBatchEntity?

    @Query(
        """
        UPDATE album_lifecycle_batches
        SET dismissed_at_millis = :dismissedAtMillis
        WHERE album_id = :albumId AND kind_raw = :kindRaw
          AND dismissed_at_millis IS NULL AND acked_at_millis IS NULL
        """
    )
    /**
     * Acked rows and rows already dismissed keep their timestamps. Afterwards getActiveBatch
     * returns null for this album and kind until a new active row is upserted.
     */
    suspend fun dismissActiveBatches(
        albumId: String,
        kindRaw: String,
        dismissedAtMillis: Long,
    )

    /**
     * Rows with a null inference_profile_raw never match, because SQL equality with NULL is not
     * true.
     */
    @Query(
        """
        SELECT * FROM album_lifecycle_batches
        WHERE album_id = :albumId AND kind_raw = :kindRaw
          AND inference_profile_raw = :profileRaw AND dismissed_at_millis IS NOT NULL
        ORDER BY dismissed_at_millis DESC LIMIT 1
        """
    )
    /**
     * Orders by dismissal time, not creation time. For example, a batch dismissed at 200 wins over
     * one dismissed at 100, even if it was created earlier.
     */
    suspend fun latestDismissedBatchWithProfile(
        albumId: String,
        kindRaw: String,
        profileRaw: String,
    ): AlbumLifecycleBatchEntity?
}
