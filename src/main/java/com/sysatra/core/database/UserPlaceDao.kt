/*
 * Room access to the user_places table: list all places newest first, fetch or delete one by id,
 * and upsert, which replaces any row sharing the id.
 */
package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface UserPlaceDao {
    @Query("SELECT * FROM user_places ORDER BY created_at_millis DESC")
    suspend fun getAll(): List<UserPlaceEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM user_places WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): UserPlaceEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: UserPlaceEntity)

    /**
     * Deleting an absent id affects no rows and raises no error.
     */
    @Query("DELETE FROM user_places WHERE id = :id")
    suspend fun deleteById(id: String)
}
