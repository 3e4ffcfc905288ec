/*
 * Room data access for memoir generation rows: inserts overwrite conflicting rows, reads fetch one
 * row by id or all rows newest first, and rows can be counted or deleted by id.
 */
package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MemoirGenerationDao {
    /**
     * On a key conflict, REPLACE removes the existing row and stores this entity instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: MemoirGenerationEntity)

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM memoir_generation WHERE id = :id LIMIT 1")
    suspend fun get(id: String): MemoirGenerationEntity?

    @Query("SELECT * FROM memoir_generation ORDER BY created_at_millis DESC")
    suspend fun getAllNewestFirst(): List<MemoirGenerationEntity>

    @Query("SELECT COUNT(*) FROM memoir_generation")
    suspend fun count(): Int

    /** Hard-delete a row. */
    @Query("DELETE FROM memoir_generation WHERE id = :id")
    suspend fun deleteById(id: String)
}
