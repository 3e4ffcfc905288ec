/*
 * Room queries that select geocoding_clusters rows still needing geocoding, in batches, and count
 * them by outcome. The state names are SQL literals equal to GeocodingAttemptPolicy's constants,
 * so renaming a constant needs matching query edits.
 */
package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GeocodingClusterDao {

    @Query("SELECT * FROM geocoding_clusters WHERE id = :id")
    suspend fun get(id: String): GeocodingClusterEntity?

    @Query("SELECT * FROM geocoding_clusters")
    suspend fun getAll(): List<GeocodingClusterEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: GeocodingClusterEntity)

    /**
     * A row qualifies when its version is at least currentVersion and it is pending, or failed
     * with attempts below maxAttempts. With maxAttempts 5, a failed row with 4 attempts is
     * returned and one with 5 is not. ORDER BY id makes each LIMIT batch deterministic, and
     * countUnfinished repeats this filter so its count matches.
     */
    @Query(
        """
        SELECT * FROM geocoding_clusters
        WHERE geocoding_version >= :currentVersion
          AND geocoding_state IN ('pending', 'failed')
          AND (geocoding_state = 'pending' OR geocoding_attempts < :maxAttempts)
        ORDER BY id
        LIMIT :limit
        """
    )
    suspend fun unfinished(
        currentVersion: Int,
        maxAttempts: Int,
        limit: Int,
    ): List<GeocodingClusterEntity>

    @Query(
        """
        SELECT COUNT(*) FROM geocoding_clusters
        WHERE geocoding_version >= :currentVersion
          AND geocoding_state IN ('pending', 'failed')
          AND (geocoding_state = 'pending' OR geocoding_attempts < :maxAttempts)
        """
    )
    suspend fun countUnfinished(currentVersion: Int, maxAttempts: Int): Int

    /**
     * A failed row lands here or in countUnfinished, never both; unlike those queries this one
     * ignores geocoding_version.
     */
    @Query(
        """
        SELECT COUNT(*) FROM geocoding_clusters
        WHERE geocoding_state = 'failed'
          AND geocoding_attempts >= :maxAttempts
        """
    )
    suspend fun countTerminalFailed(maxAttempts: Int): Int

    @Query("SELECT COUNT(*) FROM geocoding_clusters WHERE geocoding_version >= :currentVersion AND geocoding_state = 'resolved'")
    suspend fun countCurrentResolved(currentVersion: Int): Int
}
