/*
 * Room DAO for the city_representative_override table: upsert stores an override, get and delete
 * act on one city_key, and getAll returns every row.
 */
package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CityRepresentativeOverrideDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: CityRepresentativeOverrideEntity)

    /**
     * Returns null when no override exists for cityKey.
     */
    @Query("SELECT * FROM city_representative_override WHERE city_key = :cityKey LIMIT 1")
    suspend fun get(cityKey: String): CityRepresentativeOverrideEntity?

    @Query("SELECT * FROM city_representative_override")
    suspend fun getAll(): List<CityRepresentativeOverrideEntity>

    @Query("DELETE FROM city_representative_override WHERE city_key = :cityKey")
    suspend fun delete(cityKey: String)
}
