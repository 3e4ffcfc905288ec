/*
 * Room data access for the print queue table: reads items newest first, adds and removes them by
 * mediaId, and counts or lists the queued ids.
 */
package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PrintQueueDao {
    @Query("SELECT * FROM print_queue_items ORDER BY addedAtMillis DESC")
    suspend fun getAll(): List<PrintQueueEntity>

    /**
     * If the mediaId is already queued, the insert silently does nothing and the existing row
     * keeps its timestamp.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(item: PrintQueueEntity)

    @Query("DELETE FROM print_queue_items WHERE mediaId = :mediaId")
    suspend fun delete(mediaId: Long)

    @Query("DELETE FROM print_queue_items WHERE mediaId IN (:mediaIds)")
    suspend fun deleteBatch(mediaIds: List<Long>)

    @Query("SELECT COUNT(*) FROM print_queue_items")
    suspend fun count(): Int

    @Query("SELECT mediaId FROM print_queue_items")
    suspend fun getAllMediaIds(): List<Long>
}
