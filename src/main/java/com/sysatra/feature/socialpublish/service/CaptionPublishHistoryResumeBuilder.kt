/*
 * Decides whether a saved caption session can be resumed and rebuilds its publishing state from
 * the local asset database. Both methods run on the IO dispatcher, read each ordered ref as a Long
 * id and look it up through the local asset DAO. A ref that doesn't parse or doesn't resolve
 * counts as missing. availability only counts refs, while buildPayload fetches the session from
 * the history store, keeps the refs that resolve in their saved order, and returns null when
 * nothing is left.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.feature.socialpublish.domain.DraftPreviewChannel
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class CaptionPublishHistoryResumeBuilder @Inject constructor(
    private val database: SysaTraDatabase,
    private val historyStore: CaptionGenerationHistoryStore,
) {
    /**
     * canContinue is true only when at least one ref resolves to an asset.
     */
    data class Availability(
        val canContinue: Boolean,
        val missingPhotoCount: Int,
        val totalPhotoCount: Int,
    ) {
        companion object {
            /**
             * Returned for an empty ref list, so zero totals mean nothing was saved rather than
             * all photos missing.
             */
            val none = Availability(
                canContinue = false,
                missingPhotoCount = 0,
                totalPhotoCount = 0,
            )
        }
    }

    suspend fun availability(orderedRefs: List<String>): Availability =
        withContext(Dispatchers.IO) {
            if (orderedRefs.isEmpty()) {
                return@withContext Availability.none
            }
            var missing = 0
            var found = 0
            for (ref in orderedRefs) {
                // A non-numeric ref never reaches the DAO and is counted as missing: refs
                // ["12","abc"] with asset 12 present give found 1, missing 1 and canContinue true.
                val id = ref.toLongOrNull()
                val asset = if (id != null) {
                    database.localAssetDao().getById(id)
                } else {
                    null
                }
                if (asset != null) {
                    found++
                } else {
                    missing++
                }
            }
            Availability(
                canContinue = found > 0,
                missingPhotoCount = missing,
                totalPhotoCount = orderedRefs.size,
            )
        }

    suspend fun buildPayload(sessionId: String): CaptionPublishHistoryResumePayload? =
        withContext(Dispatchers.IO) {
            val session = historyStore.fetchSession(sessionId) ?: return@withContext null
            val allRefs = historyStore.parseOrderedRefs(session.orderedRefsRaw)
            if (allRefs.isEmpty()) {
                return@withContext null
            }
            // Keep only refs that still resolve to a local asset
            val availableRefs = allRefs.filter { ref ->
                ref.toLongOrNull()?.let { database.localAssetDao().getById(it) } != null
            }
            if (availableRefs.isEmpty()) {
                return@withContext null
            }
            // Each kept ref is looked up again, and mapNotNull drops any that now return null, so
            // records can be shorter than orderedRefs.
            val assets = availableRefs.mapNotNull { ref ->
                ref.toLongOrNull()?.let { database.localAssetDao().getById(it) }
            }
            if (assets.isEmpty()) {
                return@withContext null
            }
            // A missing or unrecognised platform value falls back to XIAOHONGSHU instead of
            // failing the resume.
            val platform = session.platformRaw
                ?.let { raw -> SocialPlatform.entries.find { it.wireValue == raw } }
                ?: SocialPlatform.XIAOHONGSHU
            // missingPhotoCount counts unresolved refs: 5 saved and 3 available gives 2.
            // isImageDeliveredResume is true whenever a deliver batch id was stored.
            CaptionPublishHistoryResumePayload(
                sessionId = sessionId,
                records = assets,
                orderedRefs = availableRefs,
                platform = platform,
                previewChannel = DraftPreviewChannel.fromRaw(session.previewChannelRaw),
                personaId = session.personaIdRaw,
                finalCaptionText = session.finalCaptionText,
                missingPhotoCount = allRefs.size - availableRefs.size,
                totalPhotoCount = allRefs.size,
                isImageDeliveredResume = session.deliverBatchIdRaw != null,
            )
        }
}
