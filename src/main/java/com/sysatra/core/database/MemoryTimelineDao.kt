/*
 * Keeps one timeline snapshot row: get and markViewed target the singleton id, and the REPLACE
 * upsert overwrites that row.
 */
package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MemoryTimelineDao {
    @Query("SELECT * FROM memory_timeline WHERE id = ${MemoryTimelineEntity.SINGLETON_ID} LIMIT 1")
    suspend fun get(): MemoryTimelineEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: MemoryTimelineEntity)

    /**
     * Copies revision into last_viewed_revision inside SQL, so a later upsert with a higher
     * revision makes them differ again; does nothing when no row exists.
     */
    @Query("UPDATE memory_timeline SET last_viewed_revision = revision WHERE id = ${MemoryTimelineEntity.SINGLETON_ID}")
    suspend fun markViewed()

    @Query("DELETE FROM memory_timeline")
    suspend fun clear()
}
