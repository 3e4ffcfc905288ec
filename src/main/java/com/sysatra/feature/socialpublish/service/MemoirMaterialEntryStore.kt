/*
 * Keeps imported memoir material entries in the database and keeps the style-learning sample set
 * in step with them. Reads come back newest first by an effective date. Commit drops drafts whose
 * identity key matches a stored row or an earlier draft in the same batch, inserts the rest, then
 * sends opted-in rows to the style bridge. Toggling learning or removing an entry updates the
 * bridge and then triggers a style profile rebuild.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.MemoirMaterialEntryEntity
import com.sysatra.feature.socialpublish.domain.MemoirMaterialEntryDraft
import com.sysatra.feature.socialpublish.domain.MemoirMaterialIdentity
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/** Archive of memoir material entries imported from social-post screenshots. */
@Singleton
class MemoirMaterialEntryStore @Inject constructor(
    private val database: SysaTraDatabase,
    private val styleBridge: MemoirStyleLearningBridge,
    private val styleRebuild: StyleProfileRebuildService,
) {
    /**
     * Skipped drafts are those whose key matched a stored row or an earlier draft in the same
     * call.
     */
    data class CommitResult(
        val insertedCount: Int,
        val skippedDuplicateCount: Int,
    )

    /**
     * Ordered by effectiveMillis, descending: override date first, then determined date, then
     * capture time.
     */
    suspend fun entries(): List<MemoirMaterialEntryEntity> =
        database.memoirMaterialEntryDao().getAll().sortedByDescending { effectiveMillis(it) }

    /**
     * Several entries from one screenshot collapse to a single ref in the set.
     */
    suspend fun importedScreenshotRefs(): Set<String> =
        entries().map { it.sourceScreenshotRef }.toSet()

    suspend fun setPostDateOverride(id: String, overrideMillis: Long?) {
        database.memoirMaterialEntryDao().setPostDateOverride(id, overrideMillis)
    }

    suspend fun setUseForStyleLearning(id: String, enabled: Boolean) {
        // An unknown id returns here, so there is no write, bridge call or rebuild.
        val entity = database.memoirMaterialEntryDao().getById(id) ?: return
        database.memoirMaterialEntryDao().setUseForStyleLearning(id, enabled)
        // The entity was read before the write, so the bridge gets a copy carrying the new flag.
        val updated = entity.copy(useForStyleLearning = enabled)
        if (enabled) {
            styleBridge.upsertSample(updated)
        } else {
            styleBridge.removeSample(id)
        }
        // The rebuild runs both when learning is enabled and when it is disabled.
        styleRebuild.recomputeAfterImport()
    }

    suspend fun commit(drafts: List<MemoirMaterialEntryDraft>): CommitResult {
        // Mutable so that keys from this batch are added too; add returns false for any repeat.
        val existingKeys = existingIdentityKeys().toMutableSet()
        val toInsert = ArrayList<MemoirMaterialEntryEntity>()
        var skipped = 0
        for (draft in drafts) {
            // Drafts never carry an override, so their key is built from the caption and the
            // determined date parts only.
            val key = MemoirMaterialIdentity.key(
                caption = draft.caption,
                determinedYear = draft.determinedYear,
                determinedMonth = draft.determinedMonth,
                determinedDay = draft.determinedDay,
                overrideEpochDay = null,
            )
            if (!existingKeys.add(key)) {
                skipped += 1
                continue
            }
            toInsert.add(
                MemoirMaterialEntryEntity(
                    id = UUID.randomUUID().toString(),
                    sourceScreenshotRef = draft.sourceScreenshotRef,
                    platformRaw = draft.platform?.wireValue,
                    caption = draft.caption,
                    location = draft.location,
                    determinedYear = draft.determinedYear,
                    determinedMonth = draft.determinedMonth,
                    determinedDay = draft.determinedDay,
                    postDateOverrideMillis = null,
                    capturedAtMillis = draft.capturedAtMillis,
                    useForStyleLearning = draft.useForStyleLearning,
                    createdAtMillis = System.currentTimeMillis(),
                ),
            )
        }
        // An empty list, or a batch where every draft is skipped, writes nothing and triggers no
        // rebuild.
        if (toInsert.isEmpty()) return CommitResult(insertedCount = 0, skippedDuplicateCount = skipped)
        database.memoirMaterialEntryDao().insertAll(toInsert)
        var anyLearningOn = false
        for (entity in toInsert) {
            if (entity.useForStyleLearning) {
                anyLearningOn = true
                styleBridge.upsertSample(entity)
            }
        }
        // One rebuild after all upserts, and only if at least one inserted row opted in.
        if (anyLearningOn) styleRebuild.recomputeAfterImport()
        return CommitResult(insertedCount = toInsert.size, skippedDuplicateCount = skipped)
    }

    suspend fun removeEntry(id: String) {
        // The sample is removed before the row is deleted, and the rebuild runs whether or not the
        // entry was opted in.
        styleBridge.removeSample(id)
        database.memoirMaterialEntryDao().deleteById(id)
        styleRebuild.recomputeAfterImport()
    }

    fun effectiveMillis(row: MemoirMaterialEntryEntity): Long {
        row.postDateOverrideMillis?.let { return it }
        val ry = row.determinedYear
        val rm = row.determinedMonth
        val rd = row.determinedDay
        if (ry != null && rm != null && rd != null) {
            // Full dates map to noon UTC, so 2021-03-05 becomes 2021-03-05T12:00Z. An invalid date
            // such as month 13 throws DateTimeException.
            return java.time.LocalDate.of(ry, rm, rd)
                .atTime(12, 0)
                .atZone(java.time.ZoneOffset.UTC)
                .toInstant()
                .toEpochMilli()
        }
        return row.capturedAtMillis
    }

    fun overrideDayKey(overrideMillis: Long?): String? {
        val millis = overrideMillis ?: return null
        // Uses the device's default zone, not UTC, so the same override can give a different day
        // key on another device.
        val date = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()
        return MemoirMaterialIdentity.formattedDay(date.year, date.monthValue, date.dayOfMonth)
    }

    private suspend fun existingIdentityKeys(): Set<String> {
        val keys = linkedSetOf<String>()
        for (entry in entries()) {
            keys.add(
                MemoirMaterialIdentity.key(
                    caption = entry.caption,
                    determinedYear = entry.determinedYear,
                    determinedMonth = entry.determinedMonth,
                    determinedDay = entry.determinedDay,
                    overrideEpochDay = overrideDayKey(entry.postDateOverrideMillis),
                ),
            )
            // A row with an override also gets a caption-only key, so a later draft with the same
            // caption and no determined date parts is skipped.
            if (entry.postDateOverrideMillis != null) {
                keys.add(
                    MemoirMaterialIdentity.key(
                        caption = entry.caption,
                        determinedYear = null,
                        determinedMonth = null,
                        determinedDay = null,
                        overrideEpochDay = null,
                    ),
                )
            }
        }
        return keys
    }
}
