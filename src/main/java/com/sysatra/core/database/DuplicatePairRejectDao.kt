/*
 * Reads, adds, counts and removes rejected duplicate pairs by their pair key.
 */
package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DuplicatePairRejectDao {
    @Query("SELECT pair_key FROM duplicate_pair_rejects")
    suspend fun allPairKeys(): List<String>

    /**
     * Ignore on conflict keeps the existing row, so its createdAtMillis is not overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(entities: List<DuplicatePairRejectEntity>)

    /**
     * Because pair_key is the primary key, the count is 0 or 1.
     */
    @Query("SELECT COUNT(*) FROM duplicate_pair_rejects WHERE pair_key = :pairKey")
    suspend fun countByPairKey(pairKey: String): Int

    @Query("DELETE FROM duplicate_pair_rejects WHERE pair_key IN (:pairKeys)")
    suspend fun deleteByPairKeys(pairKeys: List<String>): Int
}
