/*
 * Mirrors memoir material entries into confirmed imported_screenshot published records under the
 * active persona, so that they act as style-learning samples. upsertSample and removeSample both
 * locate the record by fingerprint(entry id), so a repeat upsert updates the existing sample
 * instead of inserting another. The fingerprint is also stored as renditionRef.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.MemoirMaterialEntryEntity
import com.sysatra.core.database.PublishedRecordEntity
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 把一条真人素材语料同步成"学习样本"：写入 PublishedRecordEntity，source = imported_screenshot，
 * 挂到当前激活 Persona。
 *
 * 指纹为 "memoir-entry:<material_entry.id>"，既能做幂等去重，也能让删除精确命中。
 */
@Singleton
class MemoirStyleLearningBridge @Inject constructor(
    private val database: SysaTraDatabase,
    private val activePersonaStore: ActivePersonaStore
) {

    /** 入书时调用。幂等：若同指纹已存在，仅更新 caption 与平台。 */
    suspend fun upsertSample(entry: MemoirMaterialEntryEntity) {
        val caption = entry.caption.trim()
        // A blank caption is ignored entirely: no record is inserted, and any existing sample
        // keeps its old caption.
        if (caption.isEmpty()) return

        // Entries without a platform are filed as WeChat Moments samples.
        val platform = entry.platformRaw ?: SocialPlatform.WECHAT_MOMENTS.wireValue
        val fingerprint = fingerprint(entry.id)

        // The duplicate check loads every confirmed imported record and matches the fingerprint in
        // memory.
        val confirmImported = database.publishedRecordDao().getConfirmedBySource("imported_screenshot")
        val existing = confirmImported.firstOrNull { it.sourceFingerprintId == fingerprint }
        if (existing != null) {
            database.publishedRecordDao().updateImportedByFingerprint(
                fingerprintId = fingerprint,
                caption = caption,
                platformRaw = platform
            )
            return
        }

        // New samples get random ids for both the record and its draft, and the current time as
        // publish time. They are marked user-confirmed, so the duplicate check above finds them on
        // the next call.
        database.publishedRecordDao().insertAll(
            listOf(
                PublishedRecordEntity(
                    id = UUID.randomUUID().toString(),
                    platformRaw = platform,
                    publishedAtMillis = System.currentTimeMillis(),
                    renditionRef = "memoir-entry:${entry.id}",
                    sourceFingerprintId = fingerprint,
                    captionText = caption,
                    draftId = UUID.randomUUID().toString(),
                    confirmedByUser = true,
                    sourceRaw = "imported_screenshot",
                    personaIdRaw = activePersonaStore.activeId()
                )
            )
        )
    }

    /** 删除入书时调用，仅删本桥接登记的学习样本。 */
    suspend fun removeSample(entryId: String) {
        database.publishedRecordDao().deleteBySourceFingerprint(fingerprint(entryId))
    }

    companion object {
        const val FINGERPRINT_PREFIX = "memoir-entry:"

        /**
         * For example, entry id "abc" gives "memoir-entry:abc".
         */
        fun fingerprint(entryId: String): String = "$FINGERPRINT_PREFIX$entryId"
    }
}
