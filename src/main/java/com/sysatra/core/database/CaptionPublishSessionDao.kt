/*
 * Room access to caption publish sessions: upsert, lookup and deletion by id, plus two lists split
 * by whether deliver_batch_id_raw is set.
 */
package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CaptionPublishSessionDao {
    /**
     * A row with a conflicting key is replaced as a whole, not merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: CaptionPublishSessionEntity)

    /**
     * Returns null when no session has this id.
     */
    @Query("SELECT * FROM caption_publish_sessions WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): CaptionPublishSessionEntity?

    @Query(
        """
        SELECT * FROM caption_publish_sessions
        WHERE deliver_batch_id_raw IS NULL
        ORDER BY created_at_millis DESC
        """
    )
    suspend fun getUndeliveredSessions(): List<CaptionPublishSessionEntity>

    /**
     * A null deliver_batch_id_raw marks a session as undelivered. Undelivered sessions are newest
     * first by created_at_millis, delivered ones by delivered_at_millis.
     */
    @Query(
        """
        SELECT * FROM caption_publish_sessions
        WHERE deliver_batch_id_raw IS NOT NULL
        ORDER BY delivered_at_millis DESC
        """
    )
    suspend fun getDeliveredSessions(): List<CaptionPublishSessionEntity>

    /**
     * Deleting an id with no matching row affects no rows.
     */
    @Query("DELETE FROM caption_publish_sessions WHERE id = :id")
    suspend fun deleteById(id: String)
}
