package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * upsert replaces the whole row keyed by gridKey, so a caller must carry geocodingAttempts
 * forward or it resets to 0.
 */
@Dao
interface GeocodingCacheDao {

    @Query("SELECT * FROM geocoding_cache WHERE gridKey = :gridKey")
    suspend fun get(gridKey: String): GeocodingCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: GeocodingCacheEntity)

    @Query("SELECT * FROM geocoding_cache")
    suspend fun getAll(): List<GeocodingCacheEntity>

    /**
     * This counts only failed rows still under maxAttempts. Pending and null-state rows are not
     * counted.
     */
    @Query(
        """
        SELECT COUNT(*) FROM geocoding_cache
        WHERE geocoding_state = 'failed'
          AND geocoding_attempts < :maxAttempts
        """
    )
    suspend fun countRetryable(maxAttempts: Int): Int
}
