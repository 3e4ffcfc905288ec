package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CaptionGenerationBatchDao {
    /**
     * Batches of a session come back in batch_index order.
     */
    @Query(
        """
        SELECT * FROM caption_generation_batches
        WHERE session_id = :sessionId
        ORDER BY batch_index ASC
        """
    )
    suspend fun getBySessionId(sessionId: String): List<CaptionGenerationBatchEntity>

    /**
     * An existing row with the same generationId is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: CaptionGenerationBatchEntity)

    @Query("DELETE FROM caption_generation_batches WHERE session_id = :sessionId")
    suspend fun deleteBySessionId(sessionId: String)
}
