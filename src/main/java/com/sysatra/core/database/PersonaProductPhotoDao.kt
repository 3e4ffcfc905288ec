/*
 * Room access to product photos grouped by persona: bulk upsert, oldest-first read per persona,
 * deletion by id, and moving photos between persona ids.
 */
package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface PersonaProductPhotoDao {
    @Upsert
    suspend fun upsertAll(rows: List<PersonaProductPhotoEntity>)

    /**
     * Photos come back oldest first by created_at_millis, and the (persona_id, product_name)
     * index serves this lookup.
     */
    @Query("SELECT * FROM persona_product_photos WHERE persona_id = :personaId ORDER BY created_at_millis")
    suspend fun getByPersonaId(personaId: String): List<PersonaProductPhotoEntity>

    @Query("DELETE FROM persona_product_photos WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)

    /**
     * Moves every photo of oldId to newId in one statement; photos already under newId stay, so
     * the two sets merge.
     */
    @Query("UPDATE persona_product_photos SET persona_id = :newId WHERE persona_id = :oldId")
    suspend fun remapPersonaId(oldId: String, newId: String)
}
