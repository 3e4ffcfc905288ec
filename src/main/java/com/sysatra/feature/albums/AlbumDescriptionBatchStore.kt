/*
 * Stores album description batches as JSON rows keyed by trimmed generation id. appendBatch gives
 * each new row the album's current row count as its index, and treats a generation id already
 * stored under any album as success without writing. updateBatch rewrites the matching row of the
 * same album in place, or falls back to appendBatch. restoreBatches decodes an album's rows and
 * drops any that fail to decode. The DAO is fetched from the database on every call.
 */
package com.sysatra.feature.albums

import android.util.Log
import com.sysatra.core.database.AlbumDescriptionBatchDao
import com.sysatra.core.database.AlbumDescriptionBatchEntity
import com.sysatra.core.database.SysaTraDatabase
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Singleton
class AlbumDescriptionBatchStore @Inject constructor(
    private val database: SysaTraDatabase,
) {
    private fun getDao(): AlbumDescriptionBatchDao = database.albumDescriptionBatchDao()
    /**
     * Lets stored JSON that carries keys AlbumDescriptionBatch lacks still decode instead of
     * failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun appendBatch(albumId: String, batch: AlbumDescriptionBatch): Boolean {
        val generationId = batch.generationId.trim()
        if (generationId.isEmpty()) {
            Log.e(TAG, "persist skipped: empty generationId album=$albumId")
            return false
        }
        val dao = getDao()
        // A generation that is already stored counts as persisted.
        if (dao.countByGenerationId(generationId) > 0) {
            Log.i(TAG, "persist skipped duplicate album=$albumId generation=$generationId")
            return true
        }
        // The index is the number of rows already stored for the album, so an album with two rows
        // gives the new row index 2.
        val index = dao.getByAlbumId(albumId).size
        // On an encoding failure, getOrElse returns false from appendBatch before anything is
        // written.
        val packJson = runCatching {
            json.encodeToString(batch)
        }.onFailure { error ->
            Log.e(TAG, "encode failed album=$albumId", error)
        }.getOrElse { return false }
        dao.upsert(
            AlbumDescriptionBatchEntity(
                generationId = generationId,
                albumId = albumId,
                createdAtMillis = batch.createdAtMillis,
                batchIndex = index,
                packJson = packJson,
            ),
        )
        Log.i(TAG, "persisted album=$albumId index=$index")
        return true
    }

    /**
     * Rows keep the DAO's order, and undecodable rows are skipped, so the result can be shorter
     * than batchCount.
     */
    suspend fun restoreBatches(albumId: String): List<AlbumDescriptionBatch> =
        getDao().getByAlbumId(albumId).mapNotNull { entity ->
            runCatching {
                json.decodeFromString<AlbumDescriptionBatch>(entity.packJson)
            }.getOrNull()
        }

    suspend fun batchCount(albumId: String): Int = getDao().getByAlbumId(albumId).size

    suspend fun updateBatch(albumId: String, batch: AlbumDescriptionBatch): Boolean {
        val generationId = batch.generationId.trim()
        if (generationId.isEmpty()) {
            Log.e(TAG, "update skipped: empty generationId album=$albumId")
            return false
        }
        val dao = getDao()
        // The lookup covers this album only. A generation stored under another album therefore
        // reaches appendBatch, which returns true without writing.
        val existing = dao.getByAlbumId(albumId).firstOrNull { entity ->
            entity.generationId == generationId
        }
        if (existing == null) {
            return appendBatch(albumId, batch)
        }
        val packJson = runCatching {
            json.encodeToString(batch)
        }.onFailure { error ->
            Log.e(TAG, "update encode failed album=$albumId", error)
        }.getOrElse { return false }
        // Keeps the stored generation, album and index; refreshes timestamp and payload.
        dao.upsert(
            existing.copy(
                createdAtMillis = batch.createdAtMillis,
                packJson = packJson,
            ),
        )
        return true
    }

    /**
     * All of the album's rows are removed, so the next append starts again at index 0.
     */
    suspend fun deleteBatches(albumId: String) {
        getDao().deleteByAlbumId(albumId)
    }

    private companion object {
        const val TAG = "AlbumDescBatch"
    }
}
