/*
 * Room access to social_style_profiles, reading, replacing or deleting a single profile by its
 * scopeKey.
 */
package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SocialStyleProfileDao {
    /**
     * Returns null when no row has this key; scopeKey is the primary key, so at most one row
     * matches.
     */
    @Query("SELECT * FROM social_style_profiles WHERE scopeKey = :scopeKey LIMIT 1")
    suspend fun getByScope(scopeKey: String): SocialStyleProfileEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: SocialStyleProfileEntity)

    @Query("DELETE FROM social_style_profiles WHERE scopeKey = :scopeKey")
    suspend fun deleteByScope(scopeKey: String)
}
