/*
 * Room DAO that reads, replaces and deletes the single place-recognition row for a media id.
 */
package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PlaceRecognitionDao {
    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM place_recognition_records WHERE mediaId = :mediaId")
    suspend fun get(mediaId: Long): PlaceRecognitionEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: PlaceRecognitionEntity)

    /**
     * Deleting an id with no row changes nothing.
     */
    @Query("DELETE FROM place_recognition_records WHERE mediaId = :mediaId")
    suspend fun delete(mediaId: Long)
}
