/*
 * Reads weather snapshots by id and writes them with REPLACE, so saving an existing id overwrites
 * the whole row.
 */
package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WeatherSnapshotDao {
    @Query("SELECT * FROM weather_snapshots WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): WeatherSnapshotEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: WeatherSnapshotEntity)
}
