/*
 * Records an in-app publish as one database row per selected asset, all sharing one caption, or
 * only refreshes the caption when the draft already has rows. Both write methods look up rows by
 * draft id first and insert only when none exist. After either branch they ask the style profile
 * service to recompute for the platform. upsertPublishedRecordsForDraft hands its insert branch to
 * writePerAssetRecords, which repeats the lookup on the same IO context. deleteRecords removes the
 * draft's rows through the DAO and triggers no recompute.
 */
package com.sysatra.feature.socialpublish.delivery

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.PublishedRecordEntity
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.service.ActivePersonaStore
import com.sysatra.feature.socialpublish.service.StyleProfileRebuildService
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class SocialDeliverRecordWriter @Inject constructor(
    private val database: SysaTraDatabase,
    private val styleProfileRebuildService: StyleProfileRebuildService,
    private val activePersonaStore: ActivePersonaStore,
) {

    /**
     * 为所选照片逐条写入发布记录（每条 1 资源 + 同一文案）。
     * 若同一 [draftId] 已存在记录，则只更新文案避免重复。
     */
    suspend fun writePerAssetRecords(
        platform: SocialPlatform,
        orderedLocalIds: List<String>,
        caption: String,
        draftId: String,
        batchId: String = UUID.randomUUID().toString(),
        personaId: String? = null,
    ): Unit = withContext(Dispatchers.IO) {
        // An empty list returns before any database read, so an existing draft gets no caption
        // update and no recompute either.
        if (orderedLocalIds.isEmpty()) return@withContext

        val existing = database.publishedRecordDao().getByDraftId(draftId)

        if (existing.isEmpty()) {
            // Every row in the batch gets the same timestamp, so order within a batch comes only
            // from sortIndex.
            val now = System.currentTimeMillis()
            // An explicit personaId wins; otherwise the persona active at write time is stored on
            // every row of the batch.
            val pid = personaId ?: activePersonaStore.activeId()
            val records = orderedLocalIds.mapIndexed { index, localId ->
                val asset = localId.toLongOrNull()?.let { database.localAssetDao().getById(it) }
                // sortIndex is the zero-based position in orderedLocalIds, so ["7","3"] gives
                // asset 7 index 0 and asset 3 index 1.
                PublishedRecordEntity(
                    id = UUID.randomUUID().toString(),
                    platformRaw = platform.wireValue,
                    publishedAtMillis = now,
                    renditionRef = localId,
                    sourceFingerprintId = asset?.serverFingerprintId,
                    captionText = caption,
                    draftId = draftId,
                    batchId = batchId,
                    sortIndex = index,
                    confirmedByUser = true,
                    sourceRaw = "app_draft",
                    personaIdRaw = pid,
                )
            }

            database.publishedRecordDao().insertAll(records)
            styleProfileRebuildService.recomputeAfterAppPublish(platform)
            return@withContext
        }

        // Existing rows keep their assets, order, batch and persona; a different orderedLocalIds
        // list passed here is ignored.
        database.publishedRecordDao().updateCaptionByDraftId(draftId, caption)
        styleProfileRebuildService.recomputeAfterAppPublish(platform)
    }

    /**
     * - 若尚无该 [draftId] 的记录：按 [orderedLocalIds] 写入（与 [writePerAssetRecords] 相同）。
     * - 若已有：仅同步文案。
     */
    suspend fun upsertPublishedRecordsForDraft(
        platform: SocialPlatform,
        orderedLocalIds: List<String>,
        caption: String,
        draftId: String,
        personaId: String? = null,
    ): Unit = withContext(Dispatchers.IO) {
        val existing = database.publishedRecordDao().getByDraftId(draftId)
        if (existing.isEmpty()) {
            // No batchId is passed, so the callee's default gives this batch a fresh UUID.
            writePerAssetRecords(platform, orderedLocalIds, caption, draftId, personaId = personaId)
            return@withContext
        }
        database.publishedRecordDao().updateCaptionByDraftId(draftId, caption)
        styleProfileRebuildService.recomputeAfterAppPublish(platform)
    }

    /**
     * Unlike the write paths, this does not ask the style profile service to recompute.
     */
    suspend fun deleteRecords(draftId: String): Unit = withContext(Dispatchers.IO) {
        database.publishedRecordDao().deleteByDraftId(draftId)
    }
}
