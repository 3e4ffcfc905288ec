/*
 * Declares Room queries over memoir_material_entries: a bulk insert that replaces rows with
 * matching ids, lookups of all entries or one entry, two single-column updates by id, and deletion
 * by id.
 */
package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MemoirMaterialEntryDao {

    /**
     * Ordered by created_at_millis ascending, so the oldest stored entries come first.
     */
    @Query("SELECT * FROM memoir_material_entries ORDER BY created_at_millis ASC")
    suspend fun getAll(): List<MemoirMaterialEntryEntity>

    /**
     * Returns null when no row has this id; because id is the primary key, at most one row can
     * match.
     */
    @Query("SELECT * FROM memoir_material_entries WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): MemoirMaterialEntryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rows: List<MemoirMaterialEntryEntity>)

    /**
     * Changes only use_for_style_learning and leaves the rest of the row as stored; an unknown id
     * updates nothing and raises no error.
     */
    @Query("UPDATE memoir_material_entries SET use_for_style_learning = :enabled WHERE id = :id")
    suspend fun setUseForStyleLearning(
        id: String,
        enabled: Boolean,
    )

    /**
     * Passing null clears the override by storing SQL NULL in post_date_override_millis.
     */
    @Query("UPDATE memoir_material_entries SET post_date_override_millis = :overrideMillis WHERE id = :id")
    suspend fun setPostDateOverride(
        id: String,
        overrideMillis: Long?,
    )

    /**
     * Deleting an id that is not stored affects no rows.
     */
    @Query("DELETE FROM memoir_material_entries WHERE id = :id")
    suspend fun deleteById(id: String)
}
