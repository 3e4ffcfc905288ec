/*
 * Room queries over style_personas: ordered listing, lookup by id, replacing writes and deletes by
 * id or of every row.
 */
package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface StylePersonaDao {
    /**
     * Ascending by sort_order; rows with equal sort_order come back in no fixed order.
     */
    @Query("SELECT * FROM style_personas ORDER BY sort_order ASC")
    suspend fun getAll(): List<StylePersonaEntity>

    /**
     * Returns null when no persona has this id.
     */
    @Query("SELECT * FROM style_personas WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): StylePersonaEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: StylePersonaEntity)

    /**
     * A row whose id already exists is deleted and reinserted with the new values, not merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entities: List<StylePersonaEntity>)

    @Query("DELETE FROM style_personas WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM style_personas")
    suspend fun deleteAll()
}
