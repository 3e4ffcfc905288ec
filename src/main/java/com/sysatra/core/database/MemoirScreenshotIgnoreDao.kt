/*
 * Reads and records screenshot refs in the memoir_screenshot_ignore table.
 */
package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MemoirScreenshotIgnoreDao {

    @Query("SELECT screenshot_ref FROM memoir_screenshot_ignore")
    suspend fun getAllRefs(): List<String>

    /**
     * Inserting a ref that already exists replaces its row, so repeated inserts are harmless.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(row: MemoirScreenshotIgnoreEntity)
}
