/*
 * Room access to stored face embedding references, keyed by cluster and media.
 */
package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface PersonSFaceReferenceDao {
    @Upsert
    suspend fun upsertAll(rows: List<PersonSFaceReferenceEntity>)

    @Query("SELECT * FROM person_sface_references")
    suspend fun getAll(): List<PersonSFaceReferenceEntity>

    /**
     * DISTINCT lists each cluster once, however many media rows it has.
     */
    @Query("SELECT DISTINCT clusterId FROM person_sface_references")
    suspend fun attemptedClusterIds(): List<String>
}
