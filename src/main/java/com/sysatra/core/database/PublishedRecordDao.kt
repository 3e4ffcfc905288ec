/*
 * Room queries over published records, keyed by draft, source fingerprint, platform and rendition
 * reference. Most reads return only rows the user confirmed, and the distinct-ref query exists
 * both as a one-shot read and as an observed stream.
 */
package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PublishedRecordDao {
    /**
     * A row with the same id as an existing record replaces it whole, so re-inserting a draft's
     * records overwrites their earlier values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(records: List<PublishedRecordEntity>)

    @Query("SELECT * FROM published_records WHERE platform_raw = :platformRaw AND confirmed_by_user = 1")
    suspend fun getConfirmedForPlatform(platformRaw: String): List<PublishedRecordEntity>

    @Query("SELECT * FROM published_records WHERE draft_id = :draftId")
    suspend fun getByDraftId(draftId: String): List<PublishedRecordEntity>

    @Query("DELETE FROM published_records WHERE source_fingerprint_id = :fingerprintId")
    suspend fun deleteBySourceFingerprint(fingerprintId: String)

    @Query("SELECT * FROM published_records WHERE source_raw = :sourceRaw AND confirmed_by_user = 1")
    suspend fun getConfirmedBySource(sourceRaw: String): List<PublishedRecordEntity>

    @Query("SELECT DISTINCT draft_id FROM published_records")
    suspend fun getDistinctDraftIds(): List<String>

    @Query("SELECT DISTINCT rendition_ref FROM published_records")
    suspend fun getDistinctPublishedRefs(): List<String>

    /**
     * Rows with a null source_fingerprint_id never match, since NULL compared with = is never true.
     */
    @Query("SELECT DISTINCT platform_raw FROM published_records WHERE source_fingerprint_id = :fingerprintId AND confirmed_by_user = 1")
    suspend fun platformRawsForFingerprint(fingerprintId: String): List<String>

    /**
     * The argument is a LIKE pattern, so any % or _ in it matches as a wildcard rather than
     * literally.
     */
    @Query("SELECT DISTINCT platform_raw FROM published_records WHERE rendition_ref LIKE :mediaIdRef AND confirmed_by_user = 1")
    suspend fun platformRawsForMediaIdRef(mediaIdRef: String): List<String>

    /**
     * The literal written to source_raw equals PublishRecordSource.IMPORTED_SCREENSHOT. Every row
     * with this fingerprint gets the same caption and platform, whether it is confirmed or not.
     */
    @Query("UPDATE published_records SET caption_text = :caption, source_raw = 'imported_screenshot', platform_raw = :platformRaw WHERE source_fingerprint_id = :fingerprintId")
    suspend fun updateImportedByFingerprint(fingerprintId: String, caption: String, platformRaw: String)

    @Query("UPDATE published_records SET caption_text = :caption WHERE draft_id = :draftId")
    suspend fun updateCaptionByDraftId(draftId: String, caption: String)

    @Query("SELECT * FROM published_records WHERE confirmed_by_user = 1")
    suspend fun getAllConfirmed(): List<PublishedRecordEntity>

    /**
     * Room emits a fresh list whenever the published_records table changes, unlike the suspend
     * variant above.
     */
    @Query("SELECT DISTINCT rendition_ref FROM published_records")
    fun observeDistinctPublishedRefs(): Flow<List<String>>

    @Query("DELETE FROM published_records WHERE draft_id = :draftId")
    suspend fun deleteByDraftId(draftId: String)
}
