package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CaptionPublishSessionDao {
    /**
     * A session with an existing id is replaced whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: CaptionPublishSessionEntity)

    /**
     * Returns null when no session has this id.
     */
    @Query("SELECT * FROM caption_publish_session WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): CaptionPublishSessionEntity?

    @Query("SELECT * FROM caption_publish_session WHERE deliveredAtMillis IS NULL ORDER BY createdAtMillis DESC")
    suspend fun getUndeliveredSessions(): List<CaptionPublishSessionEntity>

    /**
     * A null deliveredAtMillis marks a session as undelivered. Both lists are newest first by
     * createdAtMillis.
     */
    @Query("SELECT * FROM caption_publish_session WHERE deliveredAtMillis IS NOT NULL ORDER BY createdAtMillis DESC")
    suspend fun getDeliveredSessions(): List<CaptionPublishSessionEntity>

    @Query("DELETE FROM caption_publish_session WHERE id = :id")
    suspend fun deleteById(id: String)
}
