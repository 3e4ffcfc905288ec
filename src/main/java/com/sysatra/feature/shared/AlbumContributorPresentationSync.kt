/*
 * Reconciles which photo is the cover of each burst group in an album, using the presentation
 * groups the server reports for the current user's own uploads. The public entry point first runs
 * gate checks. It then maps server groups to local asset ids and widens the album ids to whole
 * bursts from the local database. Next it picks, per burst, the cover that should be used and
 * compares it with the server's current one. Bursts that differ become "set_cover" payloads keyed
 * by fingerprint ids and are sent in one request. A per-album in-flight set makes a concurrent
 * call for the same album return false instead of running twice.
 */
package com.sysatra.feature.shared

import android.util.Log

import com.sysatra.core.common.SceneGroupingFeature
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.model.AlbumPhotoDto
import com.sysatra.core.model.ApplySceneMutationsRequest
import com.sysatra.core.model.SceneMutationItemDto
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.common.ForegroundWorkCoordinator

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class AlbumContributorPresentationSync @Inject constructor(
    private val repository: SysaTraRepository,
    private val database: SysaTraDatabase,
    private val membershipStore: AlbumMembershipLocalStore,
    private val fingerprintSync: AlbumFlushFingerprintSync,
    private val networkMonitor: NetworkMonitor,
    private val foregroundWorkCoordinator: ForegroundWorkCoordinator,
) {
    /**
     * Guards inflightAlbumIds; the class is a singleton, so this set is shared by every caller.
     */
    private val inflightMutex = Mutex()
    private val inflightAlbumIds = mutableSetOf<String>()

    /**
     * Every early exit returns false; the result is true only when the server reports at least one
     * applied mutation with presentationUpdated set.
     */
    suspend fun syncContributorPresentationSnapshotIfNeeded(
        albumId: String,
        serverPhotos: List<AlbumPhotoDto>,
        albumLocalIds: Set<String>,
        currentUserId: String,
    ): Boolean {
        if (!SceneGroupingFeature.isEnabled()) return false
        // Any pending local membership change for the album, offline state or blocked foreground
        // uploads stops the sync before any database or network work.
        if (!canRun(albumId, currentUserId)) return false

        // Photos uploaded by other users are never reconciled here.
        val ownServerPhotos = serverPhotos.filter { photo -> photo.uploadedBy == currentUserId }
        if (ownServerPhotos.isEmpty()) return false

        val serverGroupByLocalId = mutableMapOf<String, Long>()
        val serverRepLocalIdByGroup = mutableMapOf<Long, String>()
        // Photos without a group id or with a blank local id are skipped. If two photos in one
        // group are both flagged representative, the later one in the list overwrites the earlier.
        ownServerPhotos.forEach { photo ->
            val groupId = photo.presentationGroupId ?: return@forEach
            val localId = photo.localAssetId?.takeIf { it.isNotBlank() } ?: return@forEach
            serverGroupByLocalId[localId] = groupId
            if (photo.isPresentationRepresentative) {
                serverRepLocalIdByGroup[groupId] = localId
            }
        }
        if (serverGroupByLocalId.isEmpty()) return false

        // Server-known local ids are seeded too, so bursts whose members are absent from
        // albumLocalIds still get loaded.
        val seedLocalIds = albumLocalIds + serverGroupByLocalId.keys
        val relatedLocalIds = expandRelatedLocalIds(seedLocalIds)
        val records = fetchRecords(relatedLocalIds)
        if (records.isEmpty()) return false

        val burstMembersByGroupId = burstMembersByGroupId(records)
        val burstRepresentativeIdByGroupId = resolvedBurstRepresentativeIds(records)

        val setCoverMutations = buildSetCoverMutations(
            burstMembersByGroupId = burstMembersByGroupId,
            burstRepresentativeIdByGroupId = burstRepresentativeIdByGroupId,
            albumLocalIds = albumLocalIds,
            serverGroupByLocalId = serverGroupByLocalId,
            serverRepLocalIdByGroup = serverRepLocalIdByGroup,
        )
        if (setCoverMutations.isEmpty()) return false

        // beginInflight yields null when this album is already syncing, and the elvis turns that
        // into false.
        val updated = beginInflight(albumId) {
            val allLocalIds = collectLocalIds(setCoverMutations)
            // Fingerprints are looked up only for album members of bursts that need a new cover.
            val fpByLocal = fingerprintSync.fingerprintIdsForLocalIds(allLocalIds)

            val mutations = buildList {
                setCoverMutations.forEach { item ->
                    buildSetCoverPayload(item, fpByLocal)?.let(::add)
                }
            }
            // Payload building drops bursts lacking enough fingerprints; if all are dropped, no
            // request is sent.
            if (mutations.isEmpty()) {
                return@beginInflight false
            }
            val didUpdate = submitSceneMutations(mutations)
            Log.i(
                TAG,
                "PRES contributor cover reconcile album=$albumId setCover=${mutations.size} updated=$didUpdate",
            )
            didUpdate
        } ?: false
        return updated
    }

    private suspend fun canRun(
        albumId: String,
        currentUserId: String,
    ): Boolean = when {
        albumId.isBlank() -> false
        currentUserId.isBlank() -> false
        !networkMonitor.currentIsOnline() -> false
        !foregroundWorkCoordinator.canRunNetworkUpload -> false
        // A positive pending count means local membership is still changing, so the server
        // snapshot is not trusted yet.
        membershipStore.pendingCount(albumId) > 0 -> false
        else -> true
    }

    // Runs the block only if no sync for the same album is already in flight; returns null otherwise.
    private suspend fun <T> beginInflight(
        albumId: String,
        block: suspend () -> T,
    ): T? {
        // Set.add returns false when the id is already present, so checking and claiming happen
        // atomically under the mutex.
        val acquired = inflightMutex.withLock { inflightAlbumIds.add(albumId) }
        if (!acquired) return null
        return try {
            block()
        } finally {
            // Runs on exceptions and cancellation too, so a failed sync never leaves the album
            // blocked.
            inflightMutex.withLock { inflightAlbumIds.remove(albumId) }
        }
    }

    private fun buildSetCoverMutations(
        burstMembersByGroupId: Map<String, List<LocalAssetEntity>>,
        burstRepresentativeIdByGroupId: Map<String, String>,
        albumLocalIds: Set<String>,
        serverGroupByLocalId: Map<String, Long>,
        serverRepLocalIdByGroup: Map<Long, String>,
    ): List<PendingSetCover> = buildList {
        burstMembersByGroupId.forEach { (burstGroupId, members) ->
            val albumMembers = members.filter { member ->
                member.mediaId.toString() in albumLocalIds
            }
            // With fewer than two album members there is no cover choice to reconcile.
            if (albumMembers.size < 2) return@forEach

            // Prefers the burst's resolved representative when it is an album member, otherwise
            // the earliest album member by dateTakenMillis. Example: representative 12 is not in
            // the album, members 15 (t=100) and 14 (t=200) are, so 15 is chosen.
            val desiredRepLocalId = burstRepresentativeIdByGroupId[burstGroupId]
                ?.takeIf { it in albumMembers.map { member -> member.mediaId.toString() } }
                ?: albumMembers.firstOrNull()?.mediaId?.toString()
                ?: return@forEach

            // Uses the server group of the first album member that has one. If no member maps to a
            // server group, this is null, never equals the desired id, and a mutation is queued.
            val currentRepLocalId = albumMembers
                .mapNotNull { member -> serverGroupByLocalId[member.mediaId.toString()] }
                .firstOrNull()
                ?.let(serverRepLocalIdByGroup::get)

            if (currentRepLocalId == desiredRepLocalId) return@forEach
            add(
                PendingSetCover(
                    burstGroupId = burstGroupId,
                    newRepresentativeLocalId = desiredRepLocalId.toLongOrNull() ?: return@forEach,
                    memberLocalIds = albumMembers.map { it.mediaId.toString() },
                ),
            )
        }
    }

    private suspend fun buildSetCoverPayload(
        item: PendingSetCover,
        fpByLocal: Map<String, String>,
    ): SceneMutationItemDto? {
        val burstDao = database.localAssetDao()
        // Attached members are reloaded for the whole burst, but fpByLocal holds only album
        // members. With a burst of 5 and 3 album members, this sends 3 fingerprints and an
        // expected count of 5.
        val members = burstDao.getByBurstGroupId(item.burstGroupId).filter { !it.userBurstDetached }
        // Detached members are excluded, so a burst reduced below two attached members is skipped.
        if (members.size < 2) return null
        // A missing or blank fingerprint for the new cover skips the burst.
        val repFp = fpByLocal[item.newRepresentativeLocalId.toString()]?.takeIf { it.isNotBlank() } ?: return null
        val memberFps = members.mapNotNull { member ->
            fpByLocal[member.mediaId.toString()]?.takeIf { it.isNotBlank() }
        }
        if (memberFps.size < 2) return null
        return SceneMutationItemDto(
            kind = "set_cover",
            source = SceneMutationSource.ALBUM.raw,
            ownerBurstGroupKey = "burst:${item.burstGroupId}",
            memberFingerprintIds = memberFps,
            representativeFingerprintId = repFp,
            affectedFingerprintIds = memberFps,
            memberCount = members.size,
        )
    }

    private suspend fun submitSceneMutations(payloads: List<SceneMutationItemDto>): Boolean {
        if (payloads.isEmpty()) return false
        // Any failure counts as "not updated", but CancellationException is rethrown so coroutine
        // cancellation still propagates.
        return runCatching {
            val response = repository.applySceneMutations(ApplySceneMutationsRequest(payloads))
            response.applied.any { it.presentationUpdated }
        }.onFailure { if (it is CancellationException) throw it }.getOrDefault(false)
    }

    private fun collectLocalIds(setCoverMutations: List<PendingSetCover>): List<String> =
        buildList {
            // distinct removes any id that appears under more than one pending cover.
            setCoverMutations.forEach { addAll(it.memberLocalIds) }
        }.distinct()

    private suspend fun fetchRecords(relatedLocalIds: Set<String>): List<LocalAssetEntity> {
        val dao = database.localAssetDao()
        // Non-numeric ids and ids with no local row are silently dropped.
        return relatedLocalIds.mapNotNull { localId ->
            val mediaId = localId.toLongOrNull() ?: return@mapNotNull null
            dao.getById(mediaId)
        }
    }

    // Adds every member of the burst groups that the seed ids belong to.
    private suspend fun expandRelatedLocalIds(seedLocalIds: Set<String>): Set<String> {
        if (seedLocalIds.isEmpty()) return emptySet()
        val related = seedLocalIds.toMutableSet()
        val dao = database.localAssetDao()
        seedLocalIds.forEach { localId ->
            val id = localId.toLongOrNull() ?: return@forEach
            val entity = dao.getById(id) ?: return@forEach
            val burstGroupId = entity.burstGroupId?.takeIf { it.isNotBlank() } ?: return@forEach
            val members = dao.getByBurstGroupId(burstGroupId)
            members.forEach { member ->
                related.add(member.mediaId.toString())
            }
        }
        return related
    }

    private fun burstMembersByGroupId(
        records: List<LocalAssetEntity>,
    ): Map<String, List<LocalAssetEntity>> {
        // A linked map keeps groups in first-seen record order, which is the order mutations are
        // later built in.
        val grouped = linkedMapOf<String, MutableList<LocalAssetEntity>>()
        val seenByGroup = mutableMapOf<String, MutableSet<Long>>()
        records.forEach { entity ->
            val burstGroupId = entity.burstGroupId?.takeIf { it.isNotBlank() && !entity.userBurstDetached } ?: return@forEach
            val seen = seenByGroup.getOrPut(burstGroupId) { mutableSetOf() }
            // Deduplicates by mediaId within a group in case the same asset appears twice in
            // records.
            if (seen.add(entity.mediaId)) {
                grouped.getOrPut(burstGroupId) { mutableListOf() }.add(entity)
            }
        }
        // Sorting by dateTakenMillis makes the first member the earliest shot, which the fallback
        // cover choice relies on.
        return grouped.mapValues { (_, members) ->
            members.sortedBy { it.dateTakenMillis }
        }
    }

    private fun resolvedBurstRepresentativeIds(
        records: List<LocalAssetEntity>,
    ): Map<String, String> {
        val representatives = linkedMapOf<String, String>()
        records.forEach { entity ->
            val burstGroupId = entity.burstGroupId?.takeIf { it.isNotBlank() } ?: return@forEach
            // Only the first flagged representative per group is kept; later flagged ones are
            // ignored.
            if (entity.burstRepresentative && !representatives.containsKey(burstGroupId)) {
                representatives[burstGroupId] = entity.mediaId.toString()
            }
        }
        // Groups without a flagged representative fall back to their first record.
        records.forEach { entity ->
            val burstGroupId = entity.burstGroupId?.takeIf { it.isNotBlank() } ?: return@forEach
            if (!representatives.containsKey(burstGroupId)) {
                representatives[burstGroupId] = entity.mediaId.toString()
            }
        }
        return representatives
    }

    /**
     * Carries one burst whose cover must change, plus the album members whose fingerprints are
     * needed.
     */
    private data class PendingSetCover(
        val burstGroupId: String,
        val newRepresentativeLocalId: Long,
        val memberLocalIds: List<String>,
    )

    private companion object {
        private const val TAG = "ContributorPresentationSync"
    }
}
