/*
 * Room access to the queue of scene topology operations: it looks up one op, lists ops in a given
 * state oldest first, picks a bounded batch of retryable pending ops, and writes batches back.
 */
package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface SceneTopologyOpDao {
    @Query("SELECT * FROM scene_topology_ops WHERE op_id = :opId LIMIT 1")
    suspend fun getById(opId: String): SceneTopologyOpEntity?

    @Query("SELECT * FROM scene_topology_ops WHERE state_raw = :stateRaw ORDER BY created_at_millis ASC")
    suspend fun getByState(stateRaw: String): List<SceneTopologyOpEntity>

    /** Oldest rows in [pendingState] with fewer than [maxAttempts] attempts, at most [limit]. */
    @Query(
        "SELECT * FROM scene_topology_ops WHERE state_raw = :pendingState AND attempt_count < :maxAttempts ORDER BY created_at_millis ASC LIMIT :limit",
    )
    /**
     * With maxAttempts 3, rows with attempt counts 0, 1 and 2 qualify, and a row at 3 is left out.
     */
    suspend fun pendingForDrain(
        pendingState: String,
        maxAttempts: Int,
        limit: Int,
    ): List<SceneTopologyOpEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entities: List<SceneTopologyOpEntity>)

    @Update
    suspend fun updateAll(entities: List<SceneTopologyOpEntity>)
}
