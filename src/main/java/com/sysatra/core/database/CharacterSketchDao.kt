/*
 * Room DAO over the character_sketch table: insert writes rows, reads return them newest-first by
 * created_at_millis, and getLatest gives only the top row, or null when the table is empty.
 */
package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CharacterSketchDao {
    /**
     * REPLACE overwrites a row with the same id rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: CharacterSketchEntity)

    /** Newest-first by created time. */
    @Query("SELECT * FROM character_sketch ORDER BY created_at_millis DESC")
    suspend fun getAllNewestFirst(): List<CharacterSketchEntity>

    @Query("DELETE FROM character_sketch WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("SELECT COUNT(*) FROM character_sketch")
    suspend fun count(): Int

    @Query("SELECT * FROM character_sketch ORDER BY created_at_millis DESC LIMIT 1")
    suspend fun getLatest(): CharacterSketchEntity?
}
