package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CaptionGenerationBatchDao {
    /**
     * Batches of a session come back in batchIndex order.
     */
    @Query("SELECT * FROM caption_generation_batch WHERE sessionId = :sessionId ORDER BY batchIndex ASC")
    suspend fun getBySessionId(sessionId: String): List<CaptionGenerationBatchEntity>

    /**
     * An existing row with the same sessionId and generationId is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: CaptionGenerationBatchEntity)

    @Query("DELETE FROM caption_generation_batch WHERE sessionId = :sessionId")
    suspend fun deleteBySessionId(sessionId: String)
}
