/*
 * Reads and writes album-description batch rows through Room. Rows are upserted one at a time,
 * listed per album in ascending batch_index order, counted by generation id and deleted per album.
 */
package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AlbumDescriptionBatchDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: AlbumDescriptionBatchEntity)

    @Query(
        """
        SELECT * FROM album_description_batches
        WHERE album_id = :albumId
        ORDER BY batch_index ASC
        """
    )
    suspend fun getByAlbumId(albumId: String): List<AlbumDescriptionBatchEntity>

    @Query(
        """
        SELECT COUNT(*) FROM album_description_batches
        WHERE generation_id = :generationId
        """
    )
    /**
     * generation_id is the table's primary key, so this count is always 0 or 1.
     */
    suspend fun countByGenerationId(generationId: String): Int

    @Query("DELETE FROM album_description_batches WHERE album_id = :albumId")
    suspend fun deleteByAlbumId(albumId: String)
}
