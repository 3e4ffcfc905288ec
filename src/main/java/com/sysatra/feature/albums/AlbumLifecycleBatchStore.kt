/*
 * Keeps album lifecycle batches, which are groups of suggested photo ids stored as JSON string
 * lists. A batch is either an AI suggestion tied to one contributor or a shared contribution. Most
 * reads load every active batch from the DAO and then filter in memory by album, kind, contributor
 * and the dismissed and hidden timestamps. A new AI batch replaces the contributor's earlier ones,
 * while a shared contribution batch is rewritten for the same contributor. Dismiss, acknowledge
 * and restore write a copy of the row with changed timestamps through upsert. Pruning and hub
 * archive selection are delegated to AlbumLifecycleBatchPruner and AlbumAiHubArchivePolicy, and
 * this class supplies the decoders and writes back the results.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.AlbumLifecycleBatchEntity
import com.sysatra.core.database.SysaTraDatabase
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Singleton
class AlbumLifecycleBatchStore @Inject constructor(
    private val database: SysaTraDatabase
) {
    /**
     * A getter, so each use asks the database for the DAO again instead of keeping one reference.
     */
    private val dao get() = database.albumLifecycleBatchDao()
    private val json = Json { ignoreUnknownKeys = true }

    companion object {
        const val KIND_SHARED_CONTRIBUTION = "shared_contribution"
        const val KIND_AI_SUGGESTION = "ai_suggestion"
        const val MAX_AI_PHOTOS_PER_BATCH = 5
        /**
         * Cooldown used by wasProfileDismissedRecently; 30 days converts to 2,592,000,000 ms.
         */
        const val PROFILE_DISMISS_DAYS = 30

        /**
         * Uses the same visibility rule as isActive and adds album, kind and contributor checks. A
         * batch with hiddenUntilMillis 1000 counts as visible at nowMillis 1000, because the bound
         * is inclusive.
         */
        fun matchesOwnActiveAiBatch(
            batch: AlbumLifecycleBatchEntity,
            albumId: String,
            currentUserId: String,
            nowMillis: Long
        ): Boolean {
            if (batch.albumId != albumId) return false
            if (batch.kindRaw != KIND_AI_SUGGESTION) return false
            if (batch.contributorUserId != currentUserId) return false
            if (batch.dismissedAtMillis != null) return false
            val hiddenUntil = batch.hiddenUntilMillis
            return hiddenUntil == null || hiddenUntil <= nowMillis
        }
    }

    /**
     * Albums with no matching batch are left out of the map rather than mapped to 0. If an album
     * has several matching batches, only the first one in DAO order is counted.
     */
    suspend fun activeAiCountsByAlbumId(
        albumIds: Set<String>,
        currentUserId: String,
        nowMillis: Long = System.currentTimeMillis()
    ): Map<String, Int> {
        if (albumIds.isEmpty() || currentUserId.isBlank()) return emptyMap()
        val counts = mutableMapOf<String, Int>()
        val seen = mutableSetOf<String>()
        for (batch in dao.getActiveBatches()) {
            if (batch.albumId !in albumIds) continue
            // Passing batch.albumId makes the album check always pass, so the filtering by album
            // comes from the albumIds check above.
            if (!matchesOwnActiveAiBatch(batch, batch.albumId, currentUserId, nowMillis)) continue
            // seen.add returns false for an album already counted, so later batches for it are
            // skipped.
            if (!seen.add(batch.albumId)) continue
            // Counts local ids, while the shared contribution counts use fingerprint ids.
            counts[batch.albumId] = decodeLocalIds(batch).size
        }
        return counts
    }

    /**
     * Returns the first match in the order getActiveBatches gives, using a single clock reading
     * for every batch.
     */
    suspend fun getActiveAiBatch(albumId: String, currentUserId: String): AlbumLifecycleBatchEntity? {
        if (albumId.isBlank() || currentUserId.isBlank()) return null
        val nowMillis = System.currentTimeMillis()
        return dao.getActiveBatches().firstOrNull {
            matchesOwnActiveAiBatch(it, albumId, currentUserId, nowMillis)
        }
    }

    /**
     * Sorted newest first by createdAtMillis, so callers that take the first element get the
     * latest batch.
     */
    suspend fun getActiveSharedContributionBatches(
        albumId: String,
        nowMillis: Long = System.currentTimeMillis()
    ): List<AlbumLifecycleBatchEntity> {
        return dao.getActiveBatches()
            .filter { it.albumId == albumId && it.kindRaw == KIND_SHARED_CONTRIBUTION && isActive(it, nowMillis) }
            .sortedByDescending { it.createdAtMillis }
    }

    suspend fun getActiveSharedContributionBatch(albumId: String): AlbumLifecycleBatchEntity? {
        return getActiveSharedContributionBatches(albumId).firstOrNull()
    }

    /**
     * Adds up fingerprint ids over every active batch of an album. For example, batches with 3 and
     * 2 fingerprints give 5, and an id that appears in both batches is counted twice.
     */
    suspend fun activeSharedContributionCountsByAlbumId(
        albumIds: Set<String>,
        nowMillis: Long = System.currentTimeMillis()
    ): Map<String, Int> {
        if (albumIds.isEmpty()) return emptyMap()
        val counts = mutableMapOf<String, Int>()
        for (batch in dao.getActiveBatches()) {
            if (batch.albumId !in albumIds) continue
            if (batch.kindRaw != KIND_SHARED_CONTRIBUTION || !isActive(batch, nowMillis)) continue
            counts[batch.albumId] = (counts[batch.albumId] ?: 0) + decodeFingerprintIds(batch).size
        }
        return counts
    }

    /**
     * Reads all shared contribution batches for the album, not only active ones. ackBatch also
     * sets dismissedAtMillis, so acknowledged batches are found here even though the active
     * queries no longer return them.
     */
    suspend fun acknowledgedContributionFingerprintIds(albumId: String): Set<String> {
        return dao.getBatchesForAlbum(albumId, KIND_SHARED_CONTRIBUTION)
            .filter { it.ackedAtMillis != null }
            .flatMap { batch -> decodeFingerprintIds(batch) }
            .toSet()
    }

    suspend fun upsertContributionBatch(
        albumId: String,
        contributorUserId: String,
        fingerprintIds: List<String>,
        localIds: List<String> = emptyList()
    ) {
        // An empty fingerprint list does nothing, so it never clears an existing batch.
        if (albumId.isBlank() || contributorUserId.isBlank() || fingerprintIds.isEmpty()) return
        val normalized = fingerprintIds.distinct()
        val existingSameContributor = getActiveSharedContributionBatches(albumId)
            .firstOrNull { it.contributorUserId == contributorUserId }
        if (existingSameContributor != null) {
            val merged = decodeFingerprintIds(existingSameContributor)
            // Compares as sets, so order and duplicates are ignored. When the sets are equal, the
            // local ids are not updated even if they differ.
            if (merged.toSet() == normalized.toSet()) return
            // Overwrites both lists on the existing row and keeps its batchId and createdAtMillis,
            // so its position in the newest-first order does not change.
            dao.upsert(
                existingSameContributor.copy(
                    photoLocalIdsJson = json.encodeToString(localIds.distinct()),
                    photoFingerprintIdsJson = json.encodeToString(normalized)
                )
            )
            return
        }
        dao.upsert(
            AlbumLifecycleBatchEntity(
                batchId = "shared-$albumId-$contributorUserId-${UUID.randomUUID()}",
                albumId = albumId,
                kindRaw = KIND_SHARED_CONTRIBUTION,
                photoLocalIdsJson = json.encodeToString(localIds.distinct()),
                photoFingerprintIdsJson = json.encodeToString(normalized),
                createdAtMillis = System.currentTimeMillis(),
                contributorUserId = contributorUserId
            )
        )
    }

    /**
     * Dismisses active shared batches from every contributor to the album, not just one.
     */
    suspend fun dismissActiveSharedContributionBatches(albumId: String) {
        dao.dismissActiveBatches(albumId, KIND_SHARED_CONTRIBUTION, System.currentTimeMillis())
    }

    suspend fun upsertAiBatch(
        albumId: String,
        contributorUserId: String,
        photoLocalIds: List<String>,
        photoFingerprintIds: List<String>,
        inferenceProfile: AlbumInferenceProfile
    ) {
        // A list of local ids that is empty counts as "no suggestions". It dismisses the
        // contributor's current batches without writing a new one.
        if (albumId.isBlank() || contributorUserId.isBlank()) return
        if (photoLocalIds.isEmpty()) {
            dismissActiveAiBatches(albumId, contributorUserId)
            return
        }
        // Earlier batches are dismissed before the insert, so the new batch replaces them instead
        // of showing next to them. The fingerprint ids are not deduplicated here.
        dismissActiveAiBatches(albumId, contributorUserId)
        dao.upsert(
            AlbumLifecycleBatchEntity(
                batchId = "ai-$albumId-$contributorUserId-${UUID.randomUUID()}",
                albumId = albumId,
                kindRaw = KIND_AI_SUGGESTION,
                photoLocalIdsJson = json.encodeToString(photoLocalIds),
                photoFingerprintIdsJson = json.encodeToString(photoFingerprintIds),
                createdAtMillis = System.currentTimeMillis(),
                contributorUserId = contributorUserId,
                inferenceProfileRaw = inferenceProfile.rawValue
            )
        )
    }

    suspend fun dismissActiveAiBatches(albumId: String, contributorUserId: String) {
        if (albumId.isBlank() || contributorUserId.isBlank()) return
        val nowMillis = System.currentTimeMillis()
        dao.getActiveBatches()
            .filter {
                it.albumId == albumId &&
                    it.kindRaw == KIND_AI_SUGGESTION &&
                    it.contributorUserId == contributorUserId &&
                    it.dismissedAtMillis == null
            }
            .forEach { batch ->
                dao.upsert(batch.copy(dismissedAtMillis = nowMillis))
            }
    }

    suspend fun dismissAllActiveAiBatches(albumId: String) {
        dao.dismissActiveBatches(albumId, KIND_AI_SUGGESTION, System.currentTimeMillis())
    }

    /**
     * Only batches returned by getActiveBatches can be found. For any other id the call does
     * nothing and reports no error.
     */
    suspend fun dismissBatch(batchId: String, dismissedAtMillis: Long) {
        val batch = dao.getActiveBatches().firstOrNull { it.batchId == batchId } ?: return
        dao.upsert(batch.copy(dismissedAtMillis = dismissedAtMillis))
    }

    suspend fun ackBatch(batchId: String, ackedAtMillis: Long = System.currentTimeMillis()) {
        val batch = dao.getActiveBatches().firstOrNull { it.batchId == batchId } ?: return
        // Acknowledging also dismisses with the same timestamp, which takes the batch out of every
        // active query.
        dao.upsert(batch.copy(ackedAtMillis = ackedAtMillis, dismissedAtMillis = ackedAtMillis))
    }

    suspend fun pruneStaleSuggestions(nowMillis: Long = System.currentTimeMillis()) {
        AlbumLifecycleBatchPruner.pruneStaleSuggestions(dao, nowMillis)
    }

    /**
     * Remove suggested photos from active AI batches using stored fingerprint ids and/or local ids.
     * Returns the ids of the albums whose batches were changed.
     */
    suspend fun pruneRemovedPhotosFromAIBatches(
        removedLocalIds: Collection<String>,
        removedFingerprintIds: Collection<String> = emptyList(),
        nowMillis: Long = System.currentTimeMillis()
    ): Set<String> {
        // Blank ids are dropped. If none remain, the method returns before reading the DAO.
        val localIds = removedLocalIds.filter { it.isNotBlank() }.toSet()
        val fingerprintIds = removedFingerprintIds.filter { it.isNotBlank() }.toSet()
        if (localIds.isEmpty() && fingerprintIds.isEmpty()) return emptySet()

        val affectedAlbumIds = mutableSetOf<String>()
        val plans = AlbumLifecycleBatchPruner.planPruneRemovedPhotosFromAiBatches(
            batches = dao.getActiveBatches(),
            removedLocalIds = localIds,
            removedFingerprintIds = fingerprintIds,
            localIdsOf = { decodeLocalIds(it) },
            fingerprintIdsOf = { decodeFingerprintIds(it) }
        )
        if (plans.isEmpty()) return emptySet()

        plans.forEach { plan ->
            affectedAlbumIds += plan.batch.albumId
            // When plan.ackEmpty is set, the batch is stamped as acknowledged and dismissed at
            // nowMillis. Otherwise its existing timestamps are kept and only its id lists shrink.
            val ackedAt = if (plan.ackEmpty) nowMillis else plan.batch.ackedAtMillis
            val dismissedAt = if (plan.ackEmpty) nowMillis else plan.batch.dismissedAtMillis
            dao.upsert(
                plan.batch.copy(
                    photoLocalIdsJson = json.encodeToString(plan.keptLocalIds),
                    photoFingerprintIdsJson = json.encodeToString(plan.keptFingerprintIds),
                    ackedAtMillis = ackedAt,
                    dismissedAtMillis = dismissedAt
                )
            )
        }
        return affectedAlbumIds
    }

    /**
     * Returns an empty list when the stored JSON cannot be decoded.
     */
    fun decodeLocalIds(batch: AlbumLifecycleBatchEntity): List<String> {
        return decodeStringList(batch.photoLocalIdsJson)
    }

    fun decodeFingerprintIds(batch: AlbumLifecycleBatchEntity): List<String> {
        return decodeStringList(batch.photoFingerprintIdsJson)
    }

    /**
     * True when the latest AI suggestion with this profile for the album was dismissed
     * within the last [PROFILE_DISMISS_DAYS] days.
     */
    suspend fun wasProfileDismissedRecently(
        albumId: String,
        profile: AlbumInferenceProfile,
        nowMillis: Long = System.currentTimeMillis()
    ): Boolean {
        // The choice of the "latest" dismissed batch for this profile is made by the DAO query.
        val batch = dao.latestDismissedBatchWithProfile(albumId, KIND_AI_SUGGESTION, profile.rawValue)
            ?: return false
        val dismissedAt = batch.dismissedAtMillis ?: return false
        val cooldownMillis = TimeUnit.DAYS.toMillis(PROFILE_DISMISS_DAYS.toLong())
        // The comparison is strict. A dismissal exactly 2,592,000,000 ms before nowMillis no
        // longer counts as recent.
        return dismissedAt > (nowMillis - cooldownMillis)
    }

    /**
     * Inactive means dismissed, or hidden until a time after nowMillis.
     */
    private fun isActive(batch: AlbumLifecycleBatchEntity, nowMillis: Long): Boolean {
        if (batch.dismissedAtMillis != null) return false
        val hiddenUntil = batch.hiddenUntilMillis
        return hiddenUntil == null || hiddenUntil <= nowMillis
    }

    /**
     * AI suggestion batches that the hub archive policy selects for the given live albums.
     */
    suspend fun hubArchivedAiSuggestionBatches(
        liveAlbumIds: Set<String>,
        contributorUserId: String? = null,
        nowMillis: Long = System.currentTimeMillis()
    ): List<AlbumLifecycleBatchEntity> {
        // An empty live set returns before the DAO is read. Otherwise every AI batch is passed in
        // and the policy decides which ones to return.
        if (liveAlbumIds.isEmpty()) return emptyList()
        return AlbumAiHubArchivePolicy.hubArchivedBatches(
            batchesNewestFirst = dao.getBatchesByKind(KIND_AI_SUGGESTION),
            liveAlbumIds = liveAlbumIds,
            localIds = { decodeLocalIds(it) },
            nowMillis = nowMillis,
            contributorUserId = contributorUserId
        )
    }

    /** Restore an AI suggestion batch by clearing its dismissed and hidden state. */
    suspend fun restoreAiBatch(batchId: String): Boolean {
        if (batchId.isBlank()) return false
        // Uses getBatch rather than the active list, so dismissed batches can be found and
        // restored.
        val batch = dao.getBatch(batchId) ?: return false
        // Only AI batches can be restored. The method returns false for a blank id, a missing
        // batch or another kind.
        if (batch.kindRaw != KIND_AI_SUGGESTION) return false
        dao.upsert(
            batch.copy(
                dismissedAtMillis = null,
                hiddenUntilMillis = null
            )
        )
        return true
    }

    private fun decodeStringList(raw: String): List<String> {
        // Malformed JSON gives an empty list instead of an exception, so a bad row counts as
        // having no ids.
        return runCatching { json.decodeFromString<List<String>>(raw) }.getOrElse { emptyList() }
    }
}
