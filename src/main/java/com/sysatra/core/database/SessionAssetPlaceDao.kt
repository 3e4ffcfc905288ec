/*
 * Room queries over session_asset_places rows, each binding an asset_ref within a session to a
 * user place id; reads return whole rows, and deletes work by id, by session, or by session and
 * asset pair.
 */
package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SessionAssetPlaceDao {
    @Query("SELECT * FROM session_asset_places WHERE session_id = :sessionId")
    suspend fun getBySessionId(sessionId: String): List<SessionAssetPlaceEntity>

    @Query("SELECT * FROM session_asset_places")
    suspend fun getAll(): List<SessionAssetPlaceEntity>

    /**
     * REPLACE conflicts only on id, so a same session and asset_ref pair under a new id adds a
     * row; deleteBinding removes all of them.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: SessionAssetPlaceEntity)

    @Query("DELETE FROM session_asset_places WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)

    @Query("DELETE FROM session_asset_places WHERE session_id = :sessionId AND asset_ref = :assetRef")
    suspend fun deleteBinding(sessionId: String, assetRef: String)

    @Query("DELETE FROM session_asset_places WHERE session_id = :sessionId")
    suspend fun deleteBySessionId(sessionId: String)
}
