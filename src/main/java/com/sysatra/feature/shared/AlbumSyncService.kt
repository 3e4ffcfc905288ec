package com.sysatra.feature.shared

import android.util.Log
import com.sysatra.core.datastore.AlbumCloudSyncPreferenceStore
import com.sysatra.core.datastore.AlbumCloudSyncScope
import com.sysatra.core.datastore.AlbumContributeTargetStore
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumLifecycleEventBus
import com.sysatra.core.datastore.AlbumLocalIdRemapper
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AlbumPendingCreateStore
import com.sysatra.core.datastore.AlbumPendingDeleteStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.UnconfirmedAssetsNeedIndexingEventBus
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.common.ForegroundWorkCoordinator
import dagger.Lazy
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import com.sysatra.core.model.AlbumMembershipSyncState
import com.sysatra.core.datastore.AlbumLifecycleEvent
import com.sysatra.core.network.ApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.sysatra.core.model.SharingAccessError
import com.sysatra.core.model.AlbumContentDedup
import com.sysatra.feature.common.ShareVideoContract
import com.sysatra.core.datastore.AlbumPendingCreateScope
import com.sysatra.feature.common.ForegroundWorkKind
import com.sysatra.feature.common.TransferSyncCircuitBreaker
import com.sysatra.core.model.PublishPersonTagItemDto
import com.sysatra.core.datastore.AlbumMembershipLocalRow
import com.sysatra.core.model.AddAlbumPhotosRequest
import com.sysatra.core.model.AddAlbumPhotosResponse
import com.sysatra.core.model.reconciledAlreadyInAlbumCount
import com.sysatra.core.model.AlreadyInAlbumItem

// Drives album flush work: pending deletes and creates, per-album flushes and the
// share image, share video and live motion drains.
@Singleton
class AlbumSyncService @Inject constructor(
    private val repository: SysaTraRepository,
    private val tokenStore: AuthTokenStore,
    private val membershipStore: AlbumMembershipLocalStore,
    private val pendingCreateStore: AlbumPendingCreateStore,
    private val pendingDeleteStore: AlbumPendingDeleteStore,
    private val localIdRemapper: AlbumLocalIdRemapper,
    private val detailSnapshotStore: AlbumDetailSnapshotStore,
    private val contributeTargetStore: AlbumContributeTargetStore,
    private val fingerprintSync: AlbumFlushFingerprintSync,
    private val shareImageDrain: AlbumShareImageDrain,
    private val shareVideoDrain: AlbumShareVideoDrain,
    private val liveMotionDrain: AlbumLiveMotionDrain,
    private val localWipe: SharedAlbumLocalWipe,
    private val networkMonitor: NetworkMonitor,
    private val eventBus: AlbumLifecycleEventBus,
    private val unconfirmedEventBus: UnconfirmedAssetsNeedIndexingEventBus,
    private val foregroundWorkCoordinator: ForegroundWorkCoordinator,
    private val cloudSyncPreferenceStore: AlbumCloudSyncPreferenceStore,
    private val cloudSyncScope: AlbumCloudSyncScope,
    private val rollingFifoEnforcer: AlbumRollingFifoEnforcer,
    private val eventAutoCollectSettingsStore: EventAlbumAutoCollectSettingsStore,
    private val eventAlbumAutoCollectCoordinator: Lazy<EventAlbumAutoCollectCoordinator>,
    private val eventAutoCollectIgnoreStore: EventAlbumAutoCollectIgnoreStore,
    private val eventAutoCollectPreviewStore: EventAlbumAutoCollectPreviewStore,
    private val albumRejectionStore: AlbumRejectionStore,
    private val personTagPublisher: Lazy<PersonTagPublisher>,
    private val contentIdentityNamespaceMigration: ContentIdentityNamespaceMigration,
) {
    // Album ids whose flush is running now. add returns false when the id is already present,
    // which is how flushAlbumOnIo refuses a second concurrent flush of the same album. The id is
    // removed in a finally block, so an exception never leaves the album locked. Blank ids are
    // never put in this set.
    private val flushInFlight = ConcurrentHashMap.newKeySet<String>()

    /** Album id to the epoch millis until which its flush is held back. */
    private val flushUnprocessableUntilMs = ConcurrentHashMap<String, Long>()

    // Deletes and creates run before the per-album loop, so an album created offline reaches the
    // server before its memberships are pushed. The drains run last, after the adds of every album
    // have had their turn.
    suspend fun flushAllPending() {
        // Returns without any work when the content identity migration throws; with no signed-in
        // user the check passes.
        if (!contentIdentityReadyForFlush()) return
        // The bucket comes from the family id and the user id. It is passed as the family id to
        // the delete and create flushes and to each album flush; null means there is no scope, so
        // nothing runs.
        val cb = resolveCacheBucket() ?: return
        // Online, an access token and a closed circuit breaker are all needed before anything is
        // sent.
        if (!canFlush()) return
        flushPendingDeletes(cb)
        flushPendingCreates(cb)
        // The boolean result of each album flush is ignored, so an album that fails does not stop
        // the loop from moving to the next one.
        for (id in membershipStore.pendingAlbumIds()) {
            flushAlbum(id, cb)
        }
        // These drains cover every album, not just the ones flushed above, and run once per call.
        shareImageDrain.drainAllContributorAlbumShareImages(cb)
        shareVideoDrain.drainAllShareVideos(cb)
        liveMotionDrain.drainAllLiveMotion(cb)
    }

    // Checks the same online, token and circuit breaker gate as a real flush, but not the content
    // identity migration.
    suspend fun canScheduleFlush(): Boolean = canFlush()

    // Returns true when no user id is stored, since there is nothing to migrate. Otherwise the
    // migration runs for the trimmed user id, and any failure other than cancellation turns into
    // false so the caller skips the flush.
    private suspend fun contentIdentityReadyForFlush(): Boolean {
        val userId = tokenStore.getUserId()?.trim().orEmpty()
        if (userId.isEmpty()) return true
        return try {
            contentIdentityNamespaceMigration.runIfNeeded(userId)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logContentIdentityFlushSkipped(e)
            false
        }
    }

    // android.util.Log can throw a RuntimeException when code runs on a plain JVM without Android
    // stubs, and a failed log line must not replace the false result of the caller.
    private fun logContentIdentityFlushSkipped(error: Exception) {
        try {
            Log.w(TAG, "content identity invalidation failed; skip flush", error)
        } catch (e: RuntimeException) {
        }
    }

    private companion object {
        /**
         * Thirty seconds, the length of the hold placed on an album after an unrecoverable 422.
         */
        const val FLUSH_UNPROCESSABLE_COOLDOWN_MS = 30000L
        const val TAG = "AlbumSync"
        /**
         * Forbidden, not found and unprocessable. On a contribute remove that maps to a sharing
         * access error, any of these purges the album locally.
         */
        val TERMINAL_ACCESS_CODES = setOf(403, 404, 422)
    }

    /** Returns whether any membership, create, delete or share upload work is still pending. */
    suspend fun hasPendingFlushWork(): Boolean {
        // Without a bucket no pending work is reported at all.
        val bucket = resolveCacheBucket() ?: return false
        // Albums count only when they have a pending remove or at least one enrollable pending
        // add, so adds that cannot be enrolled yet do not keep a caller scheduling flushes for
        // nothing.
        return membershipStore.pendingAlbumIds().any { hasOutboundMembershipFlushWork(it) } ||
            pendingDeleteStore.pendingDeletes(bucket).isNotEmpty() ||
            pendingCreateStore.flushableCreates(bucket).isNotEmpty() ||
            shareImageDrain.hasPendingShareUploads() ||
            shareVideoDrain.hasPendingShareVideoUploads() ||
            liveMotionDrain.hasPendingLiveMotionUploads()
    }

    // One PendingRemove row is enough. Otherwise the PendingAdd local ids are handed to the
    // fingerprint sync, for example rows A and B pending add with only B enrollable gives true,
    // and neither enrollable gives false.
    suspend fun hasOutboundMembershipFlushWork(albumId: String): Boolean {
        val records = membershipStore.pendingRecords(albumId)
        val hasPendingRemove = records.any { it.parsedSyncState == AlbumMembershipSyncState.PendingRemove }
        if (hasPendingRemove) return true
        val pendingAddLocalIds =
            records
                .asSequence()
                .filter { it.parsedSyncState == AlbumMembershipSyncState.PendingAdd }
                .map { it.localAssetId }
                .toList()
        return fingerprintSync.enrollableLocalIds(albumId, pendingAddLocalIds).isNotEmpty()
    }

    // Reads the pending add ids straight from the store rather than from the full records, and
    // returns only those the fingerprint sync can enroll, as a set.
    suspend fun outboundPendingAddLocalIds(albumId: String): Set<String> {
        val pendingAddLocalIds: List<String> = membershipStore.pendingAddLocalIds(albumId).toList()
        return fingerprintSync.enrollableLocalIds(albumId, pendingAddLocalIds).toSet()
    }

    /**
     * Flushes the album when any of the given local ids still has a pending add, unless flushing
     * is not allowed or the album is cooling down.
     */
    suspend fun nudgePendingFlushAfterShareUpload(
        albumId: String,
        localIds: List<String>,
    ) {
        // A blank album or an empty id list is ignored outright.
        if (albumId.isBlank() || localIds.isEmpty()) return
        if (!canFlush()) return
        // While an earlier 422 keeps the album cooling down, the nudge does nothing until the
        // deadline passes.
        if (isFlushCoolingDown(albumId)) return
        val ids = localIds.toSet()
        // Flushes only when at least one of the uploaded ids is still a pending add; if the
        // upload's rows were already synced or removed, there is nothing to push.
        val records = membershipStore.pendingRecords(albumId)
        val relevant =
            records.any { row ->
                row.parsedSyncState == AlbumMembershipSyncState.PendingAdd &&
                    ids.contains(row.localAssetId)
            }
        if (!relevant) return
        // The family id comes from the token store here, not from the cache bucket; flushAlbum can
        // still return false when offline or when the migration fails.
        flushAlbum(
            albumId,
            tokenStore.getFamily()?.id,
        )
    }

    // Each queued album is deleted on the server in turn. A failed delete keeps its entry for the
    // next run, except when the server says the album does not exist, in which case the entry is
    // dropped since the album is already gone.
    suspend fun flushPendingDeletes(familyId: String) {
        if (!canFlush()) return
        for (albumId in pendingDeleteStore.pendingDeletes(familyId)) {
            try {
                // An ApiException moves on to the next album, so one failure does not block the
                // rest of the queue.
                repository.deleteAlbum(albumId)
            } catch (e: ApiException) {
                if (e.isAlbumNotFound) pendingDeleteStore.remove(albumId, familyId)
                continue
            }
            try {
                // The entry is removed only after the server call succeeded.
                pendingDeleteStore.remove(albumId, familyId)
            } catch (e: ApiException) {
                if (e.isAlbumNotFound) pendingDeleteStore.remove(albumId, familyId)
            }
        }
    }

    // Returns true when at least one create changed local state, either by remapping a
    // server-assigned id or by removing the pending entry. Creates that the server rejects stay
    // queued and are tried again on the next call.
    suspend fun flushPendingCreates(familyId: String): Boolean {
        if (!canFlush()) return false
        val creates = pendingCreateStore.flushableCreates(familyId)
        if (creates.isEmpty()) return false
        var mutated = false
        var remapped = false
        for (pending in creates) {
            val created = try {
                // The local album id is offered to the server, which may keep it or assign a
                // different one; the two branches below handle each case.
                repository.createAlbum(
                    title = pending.title,
                    visibility = pending.visibility,
                    type = pending.albumType,
                    albumId = pending.localAlbumId,
                )
            } catch (e: ApiException) {
                // A rejected create stays in the store for the next call.
                continue
            }
            if (created.id != pending.localAlbumId) {
                // The server assigned a different id: move every local reference to it.
                try {
                    // If any remap step throws an ApiException, the later steps are skipped and
                    // the create is not counted as a change.
                    localIdRemapper.remap(pending.localAlbumId, created.id, familyId)
                    // The event auto-collect settings, ignore list, preview and rejection stores
                    // are also keyed by album id and would otherwise stay attached to the old
                    // local id.
                    eventAutoCollectSettingsStore.remap(pending.localAlbumId, created.id)
                    eventAutoCollectIgnoreStore.remap(pending.localAlbumId, created.id)
                    eventAutoCollectPreviewStore.remap(pending.localAlbumId, created.id)
                    albumRejectionStore.remap(pending.localAlbumId, created.id)
                    remapped = true
                    mutated = true
                } catch (_: ApiException) {
                }
            } else {
                try {
                    pendingCreateStore.remove(pending.localAlbumId, familyId)
                    mutated = true
                } catch (_: ApiException) {
                }
            }
        }
        // When nothing was remapped or removed, neither the auto-collect sync nor the change event
        // runs.
        if (!mutated && !remapped) return false
        // Runs after any change so the date rules are synced right after albums reached the
        // server.
        eventAlbumAutoCollectCoordinator.get().syncDateRulesNow()
        // The event carries an empty album id because several albums may have changed at once.
        eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(""))
        return mutated || remapped
    }

    // Asks the fingerprint sync for the known local photo ids and a mapping for the album; with an
    // empty mapping there is nothing to rebind and the store is not touched. Returns the store's
    // count of rebound rows, logged only when above zero.
    suspend fun rebindDeadMemberships(albumId: String): Int {
        if (albumId.isBlank()) return 0
        val (knownLocalPhotoIds, mapping) = fingerprintSync.rebindInputsForAlbum(albumId)
        if (mapping.isEmpty()) return 0
        val rebound = membershipStore.rebindDeadLocalIds(
            albumId,
            knownLocalPhotoIds,
            mapping,
        )
        if (rebound > 0) {
            Log.i("AlbumMembership", "rebind album=$albumId rebound=$rebound")
        }
        return rebound
    }

    /**
         * Cleans up persisted memberships of [albumId] whose local asset ids are no longer alive.
         * Albums shared with others or contributed to get their dead and unidentified synced
         * memberships pruned; other albums get their dead local ids rebound instead.
         *
         * @return the number of memberships affected, or 0 for a blank [albumId].
         */
    suspend fun pruneDeadMemberships(albumId: String): Int {
        // A blank album id returns 0 before any store is read.
        if (albumId.isBlank()) return 0
        val (contributorSyncedIds, contributorShaByLocalId) =
            fingerprintSync.rebindInputsForAlbum(albumId)
        // An id counts as alive when it is in the device's alive set or in the album's contributor
        // synced set.
        val mergedSyncedIds = fingerprintSync.aliveLocalAssetIds() + contributorSyncedIds
        // Being shared with others or being a contributor album picks the pruning branch; every
        // other album keeps its rows and rebinds them instead.
        val isFamilyLinked = albumIsSharedWithOthers(albumId)
            || isContributorAlbum(albumId)
        if (isFamilyLinked) {
            val pruned = membershipStore.pruneDeadLocalMemberships(
                albumId,
                mergedSyncedIds,
                contributorShaByLocalId,
            )
            // A second pass removes synced rows that never got an identity, and the two counts are
            // summed.
            val unresolvedPruned = membershipStore.pruneUnidentifiedSyncedMemberships(
                albumId,
            )
            return pruned + unresolvedPruned
        }
        return membershipStore.rebindDeadLocalIds(
            albumId,
            mergedSyncedIds,
            contributorShaByLocalId,
        )
    }

    /**
         * Flushes [albumId] on the IO dispatcher.
         *
         * @param viaAlbumContribute passed through to the IO flush.
         * @return false when content identity is not ready for a flush or the device is offline,
         * otherwise the result of the IO flush.
         */
    suspend fun flushAlbum(
        albumId: String,
        familyId: String? = null,
        viaAlbumContribute: Boolean = false,
    ): Boolean {
        // Runs before the online check, so a failing migration blocks the flush even when the
        // device is online.
        if (!contentIdentityReadyForFlush()) return false
        // Skip the flush while offline.
        if (!networkMonitor.currentIsOnline()) {
            return false
        }
        // The flush body does store and network work, so it runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            flushAlbumOnIo(albumId, familyId, viaAlbumContribute)
        }
    }

    /**
     * Flushes the album's pending membership changes, guarded so that the same album
     * is not flushed twice at once.
     *
     * @return true if the pending changes were flushed successfully, or if a flush
     * of the same album is already running.
     */
    private suspend fun flushAlbumOnIo(
        albumId: String,
        familyId: String?,
        viaAlbumContribute: Boolean,
    ): Boolean {
        // A second call for an album already being flushed returns true at once, so callers treat
        // it as done while the running flush covers the work. Blank ids skip this guard.
        if (albumId.isNotBlank() && !flushInFlight.add(albumId)) return true
        try {
        // Dead local ids are pruned or rebound before the pending records are read, so they are
        // not sent to the server.
        pruneDeadMemberships(albumId)
        // An explicit family id wins over the one stored for the signed-in user.
        val resolvedFamilyId = familyId ?: tokenStore.getFamily()?.id
        val hasAccount = shouldSyncAlbumMembershipToCloud(albumId)
        // When membership is not synced to the cloud, pending adds are frozen as local and never
        // sent; each frozen row counts as a change for the event below.
        val frozenCount = if (hasAccount) 0 else membershipStore.freezePendingAddsAsLocal(albumId)
        val records = membershipStore.pendingRecords(albumId)
        // The contribute route is used when the caller asks for it or when the album is a
        // contributor album.
        val contributorVia = viaAlbumContribute || isContributorAlbum(albumId)
        var changed = frozenCount > 0
        var ok = true
        if (records.isNotEmpty()) {
            val removes = records.filter { it.parsedSyncState == AlbumMembershipSyncState.PendingRemove }
            if (removes.isNotEmpty()) {
                // Removes go first, and their result seeds ok.
                ok = flushRemoves(removes, albumId, resolvedFamilyId ?: "", contributorVia)
            }
            val adds = if (hasAccount) {
                records.filter { it.parsedSyncState == AlbumMembershipSyncState.PendingAdd }
            } else {
                emptyList()
            }
            if (adds.isNotEmpty()) {
                // The && ok keeps a failed remove visible: removes false and adds true still gives
                // false, while flushAdds runs either way.
                ok = flushAdds(adds, albumId, resolvedFamilyId ?: "", contributorVia) && ok
            }
            // Shared media is drained only after adds were flushed to an album that is shared.
            if (adds.isNotEmpty() && ok) {
                // Contributor albums use the contributor share image drain; albums shared with
                // others use the family drain, with an empty family id when none is known.
                if (contributorVia) {
                    shareImageDrain.drainShareImagesForAlbum(albumId, resolvedFamilyId)
                    shareVideoDrain.drainShareVideosForAlbum(albumId, resolvedFamilyId)
                    liveMotionDrain.drainLiveMotionForAlbum(albumId, resolvedFamilyId)
                } else if (albumIsSharedWithOthers(albumId)) {
                    shareImageDrain.drainFamilyShareImagesForAlbum(albumId, resolvedFamilyId ?: "")
                    shareVideoDrain.drainShareVideosForAlbum(albumId, resolvedFamilyId)
                    liveMotionDrain.drainLiveMotionForAlbum(albumId, resolvedFamilyId)
                }
            }
            // Any drop in pending rows counts as a change, for example 5 records before and 3
            // after the flush.
            if (membershipStore.pendingRecords(albumId).size < records.size) changed = true
        }
        if (changed) {
            // One event per flush with any change, whether the change came from freezing or from
            // rows leaving the pending state.
            eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(albumId))
        }
        return ok
        } finally {
            // The in-flight mark is always cleared, even when the flush throws.
            if (albumId.isNotBlank()) flushInFlight.remove(albumId)
        }
    }

    /**
     * Remove photos the current user uploaded to a shared album they own when this device
     * holds no member/contributor intent for that asset. Returns true when photos were removed.
     */
    public suspend fun reconcileOwnedSharedAlbumOrphans(albumId: String): Boolean {
        // Only works online, for albums shared with others that are not contributor albums.
        if (!networkMonitor.currentIsOnline() || albumId.isBlank()) return false
        if (isContributorAlbum(albumId)) return false
        if (!albumIsSharedWithOthers(albumId)) return false

        val snapshot = detailSnapshotStore.load(albumId)
        // With no snapshot both checks pass. A known snapshot must be created by the current user
        // and of type rolling.
        if (snapshot != null && !snapshot.createdByCurrentUser) return false
        if (snapshot != null && snapshot.type != "rolling") return false

        // The user id is needed to tell the current user's uploads apart from those of others.
        val userId = tokenStore.getUserId()?.takeIf { it.isNotBlank() } ?: return false

        return try {
            val detail = repository.getAlbumDetail(albumId)
            // Rows pending removal are left out, since they are about to leave the album and so do
            // not protect a server photo.
            val localRows = buildList {
                membershipStore.rowsFor(albumId).forEach { row ->
                    if (row.parsedSyncState != AlbumMembershipSyncState.PendingRemove) add(row)
                }
            }
            // With no local rows nothing is removed, otherwise every photo the user uploaded would
            // count as an orphan.
            if (localRows.isEmpty()) return false
            val localFingerprints = localRows.mapNotNull { it.fingerprintId.takeIf(String::isNotBlank) }.toSet()
            val localLocalIds = localRows.map { it.localAssetId }.toSet()

            // A server photo is an orphan when its fingerprint is not held locally, its local id,
            // if any, is not held locally either, and the current user uploaded it. Example:
            // server fp1 by the user with local id L1, fp2 by the user without a local id, fp3 by
            // someone else, and local rows holding fp1, gives orphans [fp2].
            val orphans = detail.photos
                .asSequence()
                .filter { photo ->
                    val fp = photo.fingerprintId.takeIf(String::isNotBlank) ?: return@filter false
                    if (fp in localFingerprints) return@filter false
                    val localId = photo.localAssetId
                    if (!localId.isNullOrBlank() && localId in localLocalIds) return@filter false
                    photo.uploadedBy == userId
                }
                .map { it.fingerprintId }
                .distinct()
                .toList()

            if (orphans.isEmpty()) {
                false
            } else {
                repository.removePhotosFromAlbum(albumId, orphans)
                true
            }
        } catch (_: ApiException) {
            // Any ApiException from the detail load or the removal counts as nothing removed.
            false
        }
    }

    /** Re-checks access for every contribute target album; revoked albums may be purged. */
    public suspend fun reconcileContributorAlbumAccess() {
        // Offline the whole pass is skipped; otherwise each stored contribute target is checked
        // one at a time.
        if (!networkMonitor.currentIsOnline()) return
        for (albumId in contributeTargetStore.albumIds()) {
            reconcileAlbum(albumId)
        }
    }

    // A successful detail load means access still works, so the method returns without changes.
    public suspend fun reconcileAlbum(albumId: String) {
        if (!networkMonitor.currentIsOnline() || albumId.isBlank()) return
        val error = try {
            repository.getAlbumDetail(albumId)
            return
        } catch (exc: ApiException) {
            exc
        }
        // Only errors that SharingAccessError maps to a reason lead to a purge; other API errors
        // leave the album alone.
        val title = SharingAccessError.map(error.code, error.message) ?: return
        // The last stored title is passed because the album detail could not be loaded.
        localWipe.purge(
            albumId = albumId,
            reason = title,
            fallbackAlbumTitle = detailSnapshotStore.lastTitle(albumId),
        )
    }

    // region Pending creates

    suspend fun enqueueOfflineCreate(
        familyId: String,
        title: String,
        visibility: String,
        albumType: String,
        localOnly: Boolean? = null,
    ): AlbumPendingCreateStore.Entry {
        // Without an explicit choice, keep the draft local when the server should not get an album shell.
        val storageScope = localOnly ?: !cloudSyncScope.shouldCreateAlbumShellOnServer(visibility)
        // Only records the draft; nothing is sent here, and the draft reaches the server later
        // through flushPendingCreates unless it is kept local.
        return pendingCreateStore.createOfflineDraft(
            familyId = familyId,
            title = title,
            visibility = visibility,
            albumType = albumType,
            localOnly = storageScope,
        )
    }

    // Local-only drafts of the family become flushable first, so the flush below sends them too.
    // The flush itself is gated, so offline the drafts simply wait in flushable form.
    suspend fun convertLocalOnlyCreatesAndFlush(familyId: String) {
        pendingCreateStore.convertLocalOnlyToFlushable(familyId)
        flushPendingCreates(familyId)
    }

    // endregion

    // region Offline deletes

    suspend fun enqueueOfflineDelete(albumId: String, familyId: String) {
        // The event is emitted right after queuing so observers can react to the album change
        // before the server delete runs.
        pendingDeleteStore.insert(albumId, familyId)
        eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(albumId))
    }

    // Chooses one of three outcomes: drop a create that never reached the server, queue the delete
    // for later, or delete it on the server now.
    @Throws(ApiException::class)
    suspend fun completeAlbumDeletion(albumId: String, familyId: String) {
        // An album still pending creation never existed on the server, so only its pending create
        // is removed and no delete call is made.
        if (pendingCreateStore.isPendingCreate(albumId, familyId)) {
            pendingCreateStore.remove(albumId, familyId)
            eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(albumId))
            return
        }
        // Offline, without a token or with the circuit breaker open, the delete is queued for
        // flushPendingDeletes.
        if (!canFlush()) {
            enqueueOfflineDelete(albumId, familyId)
            return
        }
        try {
            // After a successful delete any earlier queued entry for the album is removed as well.
            repository.deleteAlbum(albumId)
            pendingDeleteStore.remove(albumId, familyId)
            eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(albumId))
        } catch (e: ApiException) {
            when {
                // Unauthorized is passed to the caller, as the @Throws declaration says; every
                // other API error is handled here.
                e.isUnauthorized -> throw e
                // Not found means the album is already gone, which counts as deleted.
                e.isAlbumNotFound -> {
                    pendingDeleteStore.remove(albumId, familyId)
                    eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(albumId))
                }
                else -> enqueueOfflineDelete(albumId, familyId)
            }
        }
    }

    // Returns only the added count and passes no existing fingerprints, so no already-in-album
    // dedup runs on this path.
    suspend fun enqueueLocalAdd(
        albumId: String,
        localAssetIds: List<String>,
        rememberUnindexedForContinuation: Boolean = false,
    ): Int = enqueueLocalAddWithResult(albumId, localAssetIds, rememberUnindexedForContinuation = rememberUnindexedForContinuation).added

    /**
     * Records local adds that were already uploaded as synced members of the album,
     * stamping each with the fingerprint the caller supplies in [fingerprintByLocalId].
     * In shared albums, ids that are not enrollable only get their fingerprint updated,
     * and are marked synced only when they can never be enrolled.
     * Returns the number of distinct, non-blank ids recorded.
     */
    suspend fun recordOnlineAddsAsSynced(
        albumId: String,
        localAssetIds: List<String>,
        fingerprintByLocalId: Map<String, String>,
    ): Int {
        // Example: [A, B, A, ""] becomes [A, B], and the method returns 2 even when the store
        // already held A.
        val deduped = localAssetIds.distinct().filter { it.isNotBlank() }
        if (deduped.isEmpty()) return 0
        // Rows are created first so the fingerprint and sync updates below have rows to change.
        membershipStore.applyAdds(albumId, deduped)
        stampMembershipVisibilityAfterLocalAdd(albumId)
        val isContributor = isContributorAlbum(albumId)
        val isShared = albumIsSharedWithOthers(albumId)
        // Without a snapshot (never opened here) a shared album reads as private, so its share images stay to send.
        val knownPrivate = !isShared && detailSnapshotStore.load(albumId) != null
        // Only albums shared with others restrict which ids can be enrolled.
        val enrollable = if (isShared) {
            // Only for shared albums does the fingerprint sync narrow the ids; for other albums
            // every id is treated as enrollable.
            fingerprintSync.enrollableLocalIds(albumId, deduped).toSet()
        } else {
            deduped.toSet()
        }
        val neverEnrollable = if (isShared) {
            // Videos the album can never take, computed only for shared albums and only among
            // these ids.
            neverEnrollableVideoLocalIds(albumId, deduped)
        } else {
            emptySet()
        }
        for (localId in deduped) {
            val fp = fingerprintByLocalId[localId]?.takeIf { it.isNotBlank() }
            when {
                // Example in a shared album with ids [A, B] and only A enrollable: A is marked
                // synced, and B gets its fingerprint stored and is marked synced only if it is a
                // video that can never be enrolled; otherwise B stays pending.
                isShared && localId !in enrollable -> {
                    if (!fp.isNullOrBlank()) {
                        membershipStore.updateFingerprint(albumId, localId, fp)
                    }
                    // Ids that can never be enrolled are still marked synced.
                    if (localId in neverEnrollable) {
                        // A blank or missing fingerprint is passed as null.
                        membershipStore.markSynced(albumId, localId, fp)
                    }
                }
                else -> {
                    membershipStore.markSynced(albumId, localId, fp)
                    // Owned albums known not to be shared with others also mark the share image synced.
                    if (!isContributor && knownPrivate) {
                        membershipStore.markShareImageSynced(albumId, localId)
                    }
                }
            }
        }
        // Trimming after the change keeps a rolling album within its limit; when rows were trimmed
        // and the device is online, a flush is scheduled so the trim reaches the server.
        val trimmed = trimOwnedRollingAfterMembershipChange(albumId)
        eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(albumId))
        if (trimmed > 0 && networkMonitor.currentIsOnline()) {
            scheduleAlbumFlush(albumId)
        }
        if (deduped.isNotEmpty()) {
            enqueuePersonTagsAfterLocalAdd(albumId)
        }
        // The count is the number of distinct non-blank ids, not what applyAdds reported.
        return deduped.size
    }

    /**
     * Adds the confirmed local assets to the album membership, skipping content already in the
     * album, then stamps visibility, trims rolling membership, emits [AlbumLifecycleEvent.PhotosChanged]
     * and finally enqueues person tags ([enqueuePersonTagsAfterLocalAdd]).
     */
    suspend fun enqueueLocalAddWithResult(
        albumId: String,
        localAssetIds: List<String>,
        existingFingerprintIds: Set<String> = emptySet(),
        rememberUnindexedForContinuation: Boolean = false,
    ): EnqueueLocalAddResult {
        // An empty request returns all-zero counts without syncing fingerprints or emitting
        // events.
        if (localAssetIds.isEmpty()) {
            return EnqueueLocalAddResult(0, 0, 0)
        }
        // Ids are de-duplicated and fingerprinted first; ids without a fingerprint are announced
        // for indexing and are not added to the album.
        val (confirmedIds, unconfirmedIds) = partitionConfirmedLocalIds(localAssetIds)
        emitUnconfirmedNeedIndexing(
            albumId = albumId,
            localAssetIds = unconfirmedIds,
            rememberForManualEnroll = rememberUnindexedForContinuation,
        )
        val alreadyInAlbumIds = mutableListOf<String>()
        // Dedup against the album runs only when the caller passes the fingerprints the album
        // already holds.
        val idsToAdd = if (existingFingerprintIds.isEmpty()) {
            confirmedIds
        } else {
            // Both the visible local ids and the asset fingerprints are handed to
            // AlbumContentDedup, so a match by either one marks the id as already in the album.
            val visibleLocalIds = membershipStore.visibleLocalIds(albumId)
            val fingerprintByLocalId = fingerprintSync.fingerprintIdsForLocalIds(confirmedIds)
            confirmedIds.filter { localId ->
                val fingerprintId = fingerprintByLocalId[localId]
                val alreadyInAlbum = AlbumContentDedup.isAlreadyInAlbum(
                    fingerprintId,
                    localId,
                    visibleLocalIds,
                    existingFingerprintIds,
                )
                if (alreadyInAlbum) {
                    alreadyInAlbumIds.add(localId)
                }
                !alreadyInAlbum
            }
        }
        // Videos are picked before the add, from the ids about to be added.
        val videoLocalIdsToAdd = fingerprintSync.videoLocalIds(idsToAdd)
        val added = if (idsToAdd.isNotEmpty()) {
            // Visibility is stamped only when there was something to add.
            membershipStore.applyAdds(albumId, idsToAdd).also {
                stampMembershipVisibilityAfterLocalAdd(albumId)
            }
        } else {
            0
        }
        // The trim count from the rolling limit also triggers the event and flush below, even when
        // applyAdds added nothing.
        val rollingAdded = if (idsToAdd.isNotEmpty()) {
            trimOwnedRollingAfterMembershipChange(albumId)
        } else {
            0
        }
        // A flush is scheduled only when online; offline the rows stay pending for a later flush.
        if (added > 0 || rollingAdded > 0) {
            eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(albumId))
            if (networkMonitor.currentIsOnline()) scheduleAlbumFlush(albumId)
        }
        // Count the videos among the added ids, then those whose duration stays within the share cap.
        val videosAdded = if (added > 0 && videoLocalIdsToAdd.isNotEmpty()) {
            // Capped at the added count, since the store may add fewer rows than requested.
            // Example: 3 ids with 2 videos and applyAdds returning 1 gives 1.
            minOf(idsToAdd.count { it in videoLocalIdsToAdd }, added)
        } else {
            0
        }
        val videosUnderCap = if (videosAdded <= 0) {
            0
        } else {
            // A missing duration is read as 0 ms, so a video without a known duration counts as
            // under the cap.
            val durationMsByLocalId = fingerprintSync.durationMsByLocalId(videoLocalIdsToAdd)
            // Counted over all videos picked for the add, then capped by the number of videos
            // added.
            val qualifying = videoLocalIdsToAdd.count { id ->
                !ShareVideoContract.durationExceedsCapMs(durationMsByLocalId[id] ?: 0L)
            }
            minOf(qualifying, videosAdded)
        }
        if (added > 0) {
            enqueuePersonTagsAfterLocalAdd(albumId)
        }
        // Carries the added count, the unconfirmed count and ids, the two video counts and how
        // many ids were skipped as already in the album.
        return EnqueueLocalAddResult(
            added,
            unconfirmedIds.size,
            0,
            videosAdded,
            videosUnderCap,
            alreadyInAlbumIds.size,
            unconfirmedIds,
        )
    }

    // Returns how many removes the store applied, despite the variable name; an event and, when
    // online, a flush follow only when that count is above zero.
    suspend fun enqueueLocalRemove(albumId: String, localAssetIds: List<String>): Int {
        // Rejections are recorded before the membership is changed.
        markRejectionsForRemoved(albumId, localAssetIds)
        // Rejections are read from the asset ids before this call changes the rows.
        val added = membershipStore.applyRemoves(albumId, localAssetIds)
        if (added > 0) {
            eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(albumId))
            if (networkMonitor.currentIsOnline()) scheduleAlbumFlush(albumId)
        }
        return added
    }

    /**
     * Records the content fingerprints of local assets removed from an album as rejections,
     * so they are not collected into it again.
     */
    private suspend fun markRejectionsForRemoved(albumId: String, localAssetIds: List<String>) {
        if (albumId.isBlank() || localAssetIds.isEmpty()) return
        // Gate: only albums with event auto-collect settings.
        if (eventAutoCollectSettingsStore.load(albumId) == null) return
        // Content fingerprints of the removed assets; when none are known, nothing is marked.
        val toReject = fingerprintSync.contentFingerprintIds(localAssetIds)
        if (toReject.isNotEmpty()) {
            albumRejectionStore.mark(albumId, toReject)
        }
    }

    private suspend fun trimOwnedRollingAfterMembershipChange(albumId: String): Int =
        rollingFifoEnforcer.trimIfNeeded(albumId)

    // The snapshot's visibility wins, the store's own stored visibility is the fallback, and with
    // neither, nothing is written.
    private suspend fun stampMembershipVisibilityAfterLocalAdd(albumId: String) {
        if (albumId.isBlank()) return
        val fromSnapshot = detailSnapshotStore.load(albumId)?.visibility?.takeIf { it.isNotBlank() }
        val resolved = fromSnapshot
            ?: membershipStore.albumVisibility(albumId)?.takeIf { it.isNotBlank() }
            ?: return
        membershipStore.setAlbumVisibility(albumId, resolved)
    }

    /**
     * Re-queues synced membership rows the server no longer lists, for albums created by the
     * current user and shared with others. Returns the number of requeued rows.
     */
    suspend fun healOwnerSharedMembershipGaps(
        albumId: String,
        serverFingerprintIds: Set<String>,
        serverLocalAssetIds: Set<String>,
    ): Int {
        if (albumId.isBlank()) return 0
        if (!networkMonitor.currentIsOnline()) return 0
        if (!albumIsSharedWithOthers(albumId)) return 0
        if (isContributorAlbum(albumId)) return 0
        // Only albums created by the current user are healed; an unknown snapshot is let through.
        val snapshot = detailSnapshotStore.load(albumId)
        if (snapshot != null && !snapshot.createdByCurrentUser) return 0
        // Never-enrollable pending videos are settled first so they count as synced and are not
        // requeued for a push that cannot succeed.
        settleNeverEnrollablePendingVideos(albumId)
        // These videos are passed to the requeue, so videos that can never reach the server are
        // kept as they are.
        val localOnlyVideos = neverEnrollableVideoLocalIds(albumId)
        val missing = membershipStore.requeueSyncedMissingFromServer(
            albumId,
            serverFingerprintIds,
            serverLocalAssetIds,
            localOnlyVideos,
        )
        if (missing.isEmpty()) return 0
        // Clearing the share image flag makes flushAdds hold the requeued rows back until the
        // share drain uploads their images again.
        membershipStore.clearShareImageSynced(albumId, missing)
        runCatching {
            Log.i(
                "AlbumSync",
                "healOwnerSharedGaps album=$albumId requeued=${missing.size} keptLocalOnlyVideos=${localOnlyVideos.size}",
            )
        }
        // Scheduled even when offline since the coordinator runs the job later; the online check
        // inside flushAlbum still applies.
        scheduleAlbumFlush(albumId)
        return missing.size
    }

    /**
     * Marks pending video adds that can never be enrolled as synced, keeping their stored
     * fingerprint. Returns the number of settled rows.
     */
    suspend fun settleNeverEnrollablePendingVideos(albumId: String): Int {
        // Only pending adds are examined; a blank album or no pending adds returns 0 without
        // touching the store.
        if (albumId.isBlank()) return 0
        val pending = membershipStore.pendingAddLocalIds(albumId)
        if (pending.isEmpty()) return 0
        val neverEnrollable = neverEnrollableVideoLocalIds(albumId, pending)
        if (neverEnrollable.isEmpty()) return 0
        var settled = 0
        for (localId in neverEnrollable) {
            // The stored fingerprint is kept, null included.
            val fingerprintId = membershipStore.fingerprintId(albumId, localId)
            membershipStore.markSynced(albumId, localId, fingerprintId)
            settled++
        }
        if (settled > 0) {
            runCatching {
                Log.i("AlbumSync", "settleLocalOnlyVideos album=$albumId count=$settled")
            }
        }
        return settled
    }

    // Queues the flush as AlbumServerSync work keyed by the album id. The family id is read when
    // the job runs, not when it is scheduled.
    fun scheduleAlbumFlush(albumId: String) {
      foregroundWorkCoordinator.enqueue(
        ForegroundWorkKind.AlbumServerSync,
        albumId,
      ) {
        val familyId = tokenStore.getFamily()?.id
        flushAlbum(albumId, familyId)
      }
    }

    // Returns the count the fingerprint sync reports for the given ids.
    suspend fun ensureContentFingerprints(localIds: List<String>): Int =
      fingerprintSync.syncLocalIds(localIds)

    // Both ids go to AlbumPendingCreateScope; a null result stops flushAllPending and makes
    // hasPendingFlushWork report nothing.
    private suspend fun resolveCacheBucket(): String? =
      AlbumPendingCreateScope.resolve(
        tokenStore.getFamily()?.id,
        tokenStore.getUserId(),
      )

    // All three must hold: online, a non-blank access token, and a closed transfer circuit
    // breaker.
    private suspend fun canFlush(): Boolean {
      if (!networkMonitor.currentIsOnline()) return false
      val token = tokenStore.getAccessToken()
      if (token.isNullOrBlank()) return false
      if (TransferSyncCircuitBreaker.isOpen()) return false
      return true
    }

    /** 共享或云同步开时才上传成员。 */
    suspend fun shouldSyncAlbumMembershipToCloud(albumId: String): Boolean {
      // Sharing with others forces the upload even when the cloud sync preference is off.
      if (albumIsSharedWithOthers(albumId)) return true
      return cloudSyncPreferenceStore.isEnabled()
    }

    suspend fun albumIsSharedWithOthers(albumId: String): Boolean {
      // A stored snapshot decides on its own, even when the album is also a contribute target;
      // without a snapshot, being a contribute target counts as shared.
      detailSnapshotStore.load(albumId)?.let { snapshot ->
        return albumSnapshotUsesSharedContentPipeline(snapshot)
      }
      return contributeTargetStore.contains(albumId)
    }

    // Videos that can never join the album: all of them when the album excludes video,
    // otherwise only those longer than the share cap.
    private suspend fun neverEnrollableVideoLocalIds(
      albumId: String,
      among: Collection<String>? = null,
    ): Set<String> {
      // Without an explicit list, every visible membership row of the album is checked.
      val visibleIds =
        among?.toList()
          ?: membershipStore.visibleMembershipRows(albumId).map { it.localAssetId }
      if (visibleIds.isEmpty()) return emptySet()
      val videoIds = fingerprintSync.videoLocalIds(visibleIds)
      if (videoIds.isEmpty()) return emptySet()
      // An album that excludes video rejects all of its videos regardless of duration.
      if (!albumIncludeVideo(albumId)) {
        return videoIds
      }
      // A missing duration counts as 0 ms and so stays under the cap; only videos known to be too
      // long are returned.
      val durations = fingerprintSync.durationMsByLocalId(videoIds)
      return videoIds.filterTo(mutableSetOf()) { localId ->
        ShareVideoContract.durationExceedsCapMs(durations[localId] ?: 0L)
      }
    }

    // Returns true for every album, so the video check above always falls through to the duration
    // filter.
    private suspend fun albumIncludeVideo(albumId: String): Boolean = true

    /**
     * 返回每张资产在该相簿内的“人名标签”列表。
     * 无家庭/家庭 ID 为空/获取失败时返回 null。
     */
    suspend fun personTagsForNewAlbum(
        localIds: List<String>,
        fingerprintIds: List<String>,
    ): List<PublishPersonTagItemDto>? {
        // A missing or blank family id returns null without calling the publisher.
        val familyId = tokenStore.getFamily()?.id?.takeIf { !it.isNullOrBlank() } ?: return null
        // Any exception from the publisher becomes null.
        return runCatching {
            personTagPublisher.get().tagsForNewAlbum(
                familyId,
                localIds,
                fingerprintIds,
            )
        }.getOrNull()
    }

    // Skipped without a family id; failures of the publisher are swallowed so they never undo the
    // add that came before.
    private suspend fun enqueuePersonTagsAfterLocalAdd(albumId: String) {
        val familyId = tokenStore.getFamily()?.id?.takeIf { !it.isNullOrBlank() } ?: return
        runCatching {
            personTagPublisher.get().enqueueOwnedAlbumIfEligible(
                albumId,
                familyId,
            )
        }
    }

    // Keeps only the pending albums that albumIsSharedWithOthers reports as shared.
    private suspend fun sharedAlbumIdsAmongPending(): Set<String> =
        membershipStore.pendingAlbumIds().filterTo(mutableSetOf()) { albumIsSharedWithOthers(it) }

    // Freezes the pending adds of those albums as local and returns the store's count.
    suspend fun freezePrivatePendingAdds(): Int =
        membershipStore.freezePendingAddsAsLocal(sharedAlbumIdsAmongPending())

    // Candidates are the union of pending album ids and all album ids.
    suspend fun requeuePrivateMembersForSync(): Int {
        val candidate = membershipStore.pendingAlbumIds() + membershipStore.allAlbumIds()
        // Only albums that albumIsSharedWithOthers reports as shared are requeued; the store's
        // count of requeued rows is returned.
        val privateIds = candidate
            .filterTo(mutableSetOf()) { albumIsSharedWithOthers(it) }
        return membershipStore.requeueSyncedAsPendingAdd(privateIds)
    }

    // Delegates to the top-level gate in this package, not to this member.
    private suspend fun isContributorAlbum(albumId: String): Boolean =
        com.sysatra.feature.shared.isContributorAlbum(
            albumId,
            detailSnapshotStore.load(albumId),
            contributeTargetStore,
        )

    // Flushes pending photo removals for an album and reconciles fingerprints with the server.
    private suspend fun flushRemoves(
        records: List<AlbumMembershipLocalRow>,
        albumId: String,
        familyId: String,
        viaAlbumContribute: Boolean,
    ): Boolean {
        // Returns true when the removes are done, or when a 404 or a terminal access error settled
        // them; false leaves the rows pending for another flush.
        val localIds = records.map { it.localAssetId }
        return try {
            // Fingerprints are synced first so the lookup on the next line sees fresh values.
            fingerprintSync.syncLocalIds(localIds)
            val resolved = fingerprintSync.fingerprintIdsForLocalIds(localIds).toMutableMap()
            // putIfAbsent keeps the fresh lookup over the row's own fingerprint; the row's value,
            // or else the store's, only fills gaps.
            for (record in records) {
                val fingerprintId = record.fingerprintId.takeIf { it.isNotBlank() }
                    ?: membershipStore.fingerprintId(albumId, record.localAssetId)
                if (!fingerprintId.isNullOrBlank()) {
                    resolved.putIfAbsent(record.localAssetId, fingerprintId)
                }
            }
            // Local ids still without a fingerprint after both lookups.
            val missing = localIds.filter { resolved[it].isNullOrBlank() }
            if (missing.isNotEmpty()) {
                // Best effort: fill the gaps from the server's album detail; failures are ignored.
                runCatching {
                    // Server photos lacking a local id or a fingerprint are skipped; each match
                    // found is also stored on the local row.
                    val albumPhotos = repository.getAlbumDetail(albumId).photos
                    val photosById = albumPhotos
                        .mapNotNull { photo ->
                            val local = photo.localAssetId?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                            val fp = photo.fingerprintId?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                            local to fp
                        }
                        .toMap()
                    for (localId in missing) {
                        val fp = photosById[localId] ?: continue
                        resolved[localId] = fp
                        membershipStore.updateFingerprint(albumId, localId, fp)
                    }
                }
            }
            // Distinct fingerprints in local id order; ids still unresolved are left out.
            val fingerprintIds = localIds.mapNotNull { resolved[it] }.distinct()
            val removed = if (fingerprintIds.isNotEmpty()) {
                // Contributor removes use the contribute endpoint, owned albums the plain removal.
                if (viaAlbumContribute) {
                    repository.contributeRemovePhotosFromAlbum(albumId, fingerprintIds)
                } else {
                    repository.removePhotosFromAlbum(albumId, fingerprintIds)
                }
                true
            } else if (!viaAlbumContribute) {
                val album = runCatching { repository.getAlbumDetail(albumId) }.getOrNull()
                if (album == null) {
                    false
                } else {
                    val currentUserId = tokenStore.getUserId()
                    val syncedFingerprints = membershipStore.rowsFor(albumId)
                        .filter { it.parsedSyncState != AlbumMembershipSyncState.PendingRemove }
                        .mapNotNull { it.fingerprintId.takeIf { fp -> fp.isNotBlank() } }
                        .toSet()
                    val toDelete = album.photos
                        .filter { photo ->
                            val fp = photo.fingerprintId?.takeIf { it.isNotBlank() } ?: return@filter false
                            fp !in syncedFingerprints &&
                                (currentUserId.isNullOrBlank() ||
                                    photo.uploadedBy.isNullOrBlank() ||
                                    photo.uploadedBy == currentUserId)
                        }
                        .mapNotNull { it.fingerprintId }
                        .distinct()
                    // Removal happens only when the match count equals the number of pending
                    // removes. Example: 2 pending removes and 2 matches removes both; 3 matches
                    // returns false and keeps the rows; 0 matches counts as done.
                    if (toDelete.isNotEmpty() && toDelete.size == localIds.size) {
                        repository.removePhotosFromAlbum(albumId, toDelete)
                        true
                    } else {
                        // Nothing left on the server counts as done; a partial match does not.
                        toDelete.isEmpty()
                    }
                }
            } else {
                // The contribute route has no fallback, so rows without a fingerprint stay
                // pending.
                false
            }
            // Local rows are deleted only after the server side is settled.
            if (!removed) return false
            for (localId in localIds) {
                membershipStore.deleteRecord(albumId, localId)
            }
            if (fingerprintIds.isNotEmpty()) {
                // Share flags are reset only when fingerprints were actually sent.
                membershipStore.resetShareSyncedForUnsharedLocalIds(localIds)
            }
            true
        } catch (e: ApiException) {
            // Sharing access errors are mapped only on the contribute route; on the owner route
            // only a 404 is handled.
            val accessError = if (viaAlbumContribute) {
                SharingAccessError.map(e.code, e.message)
            } else {
                null
            }
            when {
                // Example: a contribute remove failing with 403 that maps to an access error
                // purges the orphan contributor album and wipes it locally, and counts as done.
                accessError != null && e.code in TERMINAL_ACCESS_CODES -> {
                    membershipStore.purgeOrphanContributorAlbum(albumId)
                    val title = detailSnapshotStore.lastTitle(albumId)
                    localWipe.purge(albumId, accessError, title)
                    true
                }
                // A 404 that reached here drops the rows, since the server holds nothing to
                // remove; other errors return false and keep them pending.
                e.code == 404 -> {
                    for (localId in localIds) {
                        membershipStore.deleteRecord(albumId, localId)
                    }
                    true
                }
                else -> false
            }
        }
    }

    private suspend fun flushAdds(
        records: List<AlbumMembershipLocalRow>,
        albumId: String,
        familyId: String,
        viaAlbumContribute: Boolean,
    ): Boolean {
        // Returns true when the adds made progress or have to wait, for example on a cooldown, on
        // share media or on indexing, and false when registration failed in a way that calls for
        // another flush.
        val localIds = records.map { it.localAssetId }
        // Fingerprints are bound to the membership rows before any enrollability check reads them.
        fingerprintSync.bindFingerprintsToMembership(albumId, localIds)

        if (viaAlbumContribute) {
            // Contributor adds also sync their contribute fingerprints up front.
            fingerprintSync.syncContributeLocalIds(albumId, localIds)
        }

        // Registration is skipped while the album's flush is cooling down.
        if (isFlushCoolingDown(albumId)) return true

        // Share media for a shared album is drained before enrollability is checked, since rows
        // whose media is not uploaded yet are held back below.
        val sharedAlbum = viaAlbumContribute || albumIsSharedWithOthers(albumId)
        if (sharedAlbum) {
            if (viaAlbumContribute) {
                shareImageDrain.drainShareImagesForAlbum(albumId, familyId)
            } else {
                shareImageDrain.drainFamilyShareImagesForAlbum(albumId, familyId)
            }
            shareVideoDrain.drainShareVideosForAlbum(albumId, familyId)
            liveMotionDrain.drainLiveMotionForAlbum(albumId, familyId)
        }

        // Only rows whose assets can be enrolled are flushed.
        val enrollable = fingerprintSync.enrollableLocalIds(albumId, records.map { it.localAssetId }).toSet()
        // Rows whose assets cannot be enrolled yet stay pending.
        val ready = records.filter { it.localAssetId in enrollable }
        // Never-enrollable pending videos are settled here so they do not stay pending forever.
        settleNeverEnrollablePendingVideos(albumId)

        // Nothing enrollable counts as success; the rows wait for a later flush.
        if (ready.isEmpty()) return true

        val readyLocalIds = ready.map { it.localAssetId }
        val alive = fingerprintSync.aliveLocalAssetIds()
        // None of the ready assets exist locally any more.
        if (readyLocalIds.none { it in alive }) {
            // When none of the ready assets exists any more and pruning removed rows, the flush is
            // done; if nothing was pruned, it carries on.
            if (membershipStore.pruneUnflushablePendingMemberships(albumId, alive) > 0) return true
        }

        // Fingerprints are synced again for the ready ids only.
        fingerprintSync.syncLocalIds(readyLocalIds)
        if (viaAlbumContribute) {
            fingerprintSync.syncContributeLocalIds(albumId, readyLocalIds)
        }

        val localFingerprints = fingerprintSync.fingerprintIdsForLocalIds(readyLocalIds)
        // Fingerprints already synced for the album are not sent again.
        val syncedFingerprints = membershipStore.syncedFingerprintIds(albumId)
        val fingerprintIds = mutableListOf<String>()
        val pushLocalIds = mutableListOf<String>()
        val unconfirmed = mutableListOf<String>()
        // Pick one new fingerprint per row; rows without a fingerprint still need indexing.
        for (row in ready) {
            // Fingerprint order of preference: the store, then the fresh lookup, then the row. If
            // two rows share fp1, only the first is pushed and the second stays pending.
            val fingerprintId = membershipStore.fingerprintId(albumId, row.localAssetId)
                ?: localFingerprints[row.localAssetId]
                ?: row.fingerprintId.ifBlank { null }
            if (!fingerprintId.isNullOrBlank()) {
                if (fingerprintId !in syncedFingerprints && fingerprintId !in fingerprintIds) {
                    fingerprintIds.add(fingerprintId)
                    pushLocalIds.add(row.localAssetId)
                    membershipStore.updateFingerprint(albumId, row.localAssetId, fingerprintId)
                }
            } else {
                // Rows without any fingerprint are announced for indexing instead of being pushed.
                unconfirmed.add(row.localAssetId)
            }
        }
        emitUnconfirmedNeedIndexing(albumId, unconfirmed)

        // No new fingerprint to send: success when pruning removed rows, or when any ready row has
        // a fingerprint, meaning it was already synced or a duplicate.
        if (fingerprintIds.isEmpty()) {
            return membershipStore.pruneUnflushablePendingMemberships(albumId, alive) > 0 ||
                ready.any { localFingerprints.containsKey(it.localAssetId) }
        }

        // Local ids held back because their share media is not synced yet.
        var skipped = emptySet<String>()
        // Only the owner route checks sharing with others; contributor adds are handled by
        // viaAlbumContribute.
        val sharedWithOthers = !viaAlbumContribute && albumIsSharedWithOthers(albumId)
        // Without a snapshot (never opened here) a shared album reads as private, so its share images stay to send.
        val knownPrivate = !viaAlbumContribute && !sharedWithOthers && detailSnapshotStore.load(albumId) != null
        // A second drain just before filtering gives rows one more chance to get their media
        // uploaded.
        if (viaAlbumContribute || sharedWithOthers) {
            if (viaAlbumContribute) {
                shareImageDrain.drainShareImagesForAlbum(albumId, familyId)
            } else {
                shareImageDrain.drainFamilyShareImagesForAlbum(albumId, familyId)
            }
            shareVideoDrain.drainShareVideosForAlbum(albumId, familyId)
            liveMotionDrain.drainLiveMotionForAlbum(albumId, familyId)

            // Which of the ids to push already have their share image synced, and for videos,
            // their share video.
            val imageSynced = membershipStore.shareImageSyncedLocalIds(albumId, pushLocalIds)
            val videoLocalIds = fingerprintSync.videoLocalIds(pushLocalIds)
            val videoSynced = membershipStore.shareVideoSyncedLocalIds(albumId, videoLocalIds)
            val keptFingerprintIds = mutableListOf<String>()
            val keptLocalIds = mutableListOf<String>()
            // Keep only rows whose image, and video if it has one, is already synced.
            for ((fingerprintId, localId) in fingerprintIds.zip(pushLocalIds)) {
                // Example: push [P, V] where P's image is synced and V is a video whose image is
                // synced but whose video is not; P is kept and V is skipped.
                if (localId in imageSynced && (localId !in videoLocalIds || localId in videoSynced)) {
                    keptFingerprintIds.add(fingerprintId)
                    keptLocalIds.add(localId)
                } else {
                    skipped = skipped + localId
                }
            }
            // Both lists are rebuilt from the kept pairs, so fingerprint and local id stay aligned
            // index by index for registerOnServer.
            fingerprintIds.clear()
            fingerprintIds.addAll(keptFingerprintIds)
            pushLocalIds.clear()
            pushLocalIds.addAll(keptLocalIds)
        }

        // When everything was held back, the result is built only to read its counts: rows waiting
        // on share media or indexing return true so they are retried later; otherwise pruning
        // decides.
        if (fingerprintIds.isEmpty()) {
            val result = FlushAddResult(0, 0, 0, skipped.size, unconfirmed.size)
            if (result.imageNotReady > 0 || result.unconfirmed > 0) return true
            return membershipStore.pruneUnflushablePendingMemberships(albumId, alive) > 0
        }

        // With cloud sync off the rows stay pending without a server call.
        if (!shouldSyncAlbumMembershipToCloud(albumId)) return true

        // The aligned local ids let registerOnServer attach burst groups and person tags to the
        // request.
        val addResult = try {
            registerOnServer(albumId, fingerprintIds, viaAlbumContribute, skipped.size, pushLocalIds.toList(), familyId)
        } catch (e: ApiException) {
            // A 404 on the owner route retries the whole flush once through the contribute route;
            // the retry cannot recurse again because viaAlbumContribute is then true.
            if (!viaAlbumContribute && e.code == 404) {
                return flushAdds(records, albumId, familyId, true)
            }
            // A 422 for an owned album shared with others goes to the recovery path.
            if (!viaAlbumContribute && e.code == 422 && sharedWithOthers) {
                return resolveSharedAddUnprocessable(
                    albumId, viaAlbumContribute, fingerprintIds, pushLocalIds, localFingerprints, skipped, e,
                )
            }
            // Returns false unless the contribute route hit a 404 or an error that maps to a
            // sharing access error. Example: contribute 500 returns false; contribute 404 purges;
            // contribute 403 that maps purges and wipes.
            val accessError = SharingAccessError.map(e.code, e.message)
            val albumGone = viaAlbumContribute && e.code == 404
            if (!albumGone && (!viaAlbumContribute || accessError == null)) return false
            // The contributor album is purged, and wiped locally when an access reason is known.
            membershipStore.purgeOrphanContributorAlbum(albumId)
            if (accessError != null) {
                localWipe.purge(albumId, accessError, detailSnapshotStore.lastTitle(albumId))
            }
            return true
        }

        // Unready videos lose their share video flag, so the filter above holds them back until
        // the drain uploads them again.
        clearUnreadyShareVideos(albumId, addResult.unreadyVideoLocalIds)

        // Local state changes only when the server accepted or already held something.
        if (addResult.added > 0 || addResult.alreadyInAlbum > 0) {
            if (viaAlbumContribute) {
                // The album becomes a contribute target once the server has accepted a contribute
                // add.
                contributeTargetStore.mark(albumId)
            }
            // Pending rows whose content the album already holds are removed.
            val ghostLocalIds = AlbumContentDedup.ghostPendingLocalIds(
                pushLocalIds.map { localId ->
                    localId to (membershipStore.fingerprintId(albumId, localId) ?: localFingerprints[localId])
                },
                addResult.alreadyInAlbumItems,
            ).toSet()
            // Ghost rows, pending rows whose content the server already holds, are removed instead
            // of being marked synced.
            if (ghostLocalIds.isNotEmpty()) {
                membershipStore.applyRemoves(albumId, ghostLocalIds.toList())
            }
            // Skipped rows, ghosts and unready videos stay out of the sync marking so they remain
            // pending.
            for (localId in pushLocalIds) {
                if (localId in skipped || localId in ghostLocalIds) continue
                if (localId in addResult.unreadyVideoLocalIds) continue
                val fingerprintId = membershipStore.fingerprintId(albumId, localId) ?: localFingerprints[localId]
                membershipStore.markSynced(albumId, localId, fingerprintId)
                // No share drain runs for an album known to be private, so its image is marked synced here.
                if (knownPrivate) {
                    membershipStore.markShareImageSynced(albumId, localId)
                }
            }
        }

        // Rows held back for share media still count as progress.
        val anyAccepted = addResult.added > 0 || addResult.alreadyInAlbum > 0
        val progressed = anyAccepted || addResult.imageNotReady > 0
        // No acceptance and nothing held back: pruning that removes rows counts as success.
        if (addResult.added == 0 && addResult.alreadyInAlbum == 0 && addResult.imageNotReady == 0) {
            if (membershipStore.pruneUnflushablePendingMemberships(albumId, alive) > 0) return true
        }
        // registerOnServer always reports zero failures, so this comes down to progress. Example:
        // added 0, alreadyInAlbum 0 and 2 held back returns true.
        return progressed && addResult.syncFailed == 0
    }

    // Recovery path for a 422 on a flush of pending album adds: heals pending adds from the
    // server, keeps the adds pending when they cannot be recovered, otherwise re-registers the
    // fingerprints on the server and applies the enrolled adds.
    private suspend fun resolveSharedAddUnprocessable(
        albumId: String,
        viaAlbumContribute: Boolean,
        fingerprintIds: List<String>,
        pendingLocalIds: List<String>,
        fpByLocal: Map<String, String>,
        deferredLocalIds: Set<String>,
        error: ApiException,
    ): Boolean {
        // First tries to heal pending adds that the server already holds.
        val healed = healPendingAddsFromServer(albumId)
        // Checks whether any of the pushed ids is still a pending add after healing.
        val stillPending = membershipStore.pendingRecords(albumId).any { record ->
            record.parsedSyncState == AlbumMembershipSyncState.PendingAdd &&
                pendingLocalIds.contains(record.localAssetId)
        }
        // Healing that cleared every pushed id ends the recovery with success.
        if (healed > 0 && !stillPending) {
            runCatching { Log.i("AlbumSync", "flushAdds 422 healed album=$albumId count=$healed") }
            return true
        }

        // Pushed ids whose share image is synced.
        val synced = membershipStore.shareImageSyncedLocalIds(albumId, pendingLocalIds)
        // Unless the error says the fingerprint is not in the family and some share images are
        // synced, the adds stay pending and the album cools down for 30 seconds.
        if (synced.isEmpty() || !error.isFingerprintNotInFamily) {
            runCatching {
                Log.i(
                    "AlbumSync",
                    "flushAdds 422 keep-pending album=$albumId fps=${fingerprintIds.size}" +
                        " notInFamily=${error.isFingerprintNotInFamily}",
                )
            }
            // The cooldown stops flushAdds and the nudge from registering this album until it
            // expires.
            markFlushUnprocessable(albumId)
            return true
        }

        // Asks the share image drain to fix the family fingerprints of the synced ids; a count of
        // zero or less schedules another flush instead of retrying now.
        val skipped = shareImageDrain.ensureFamilyFingerprintAfterSkipPut(albumId, synced.toList())
        if (skipped <= 0) {
            scheduleAlbumFlush(albumId)
            return true
        }

        // Fingerprints are read again per local id, since the step above may have changed the
        // stored values.
        val fpByLocalAfterSkip = linkedMapOf<String, String?>()
        pendingLocalIds.forEach { localId ->
            val fp = membershipStore.fingerprintId(albumId, localId) ?: fpByLocal[localId]
            fpByLocalAfterSkip[localId] = fp
        }
        // Falls back to the original fingerprints when no refreshed one is left.
        val refreshedFingerprintIds = fpByLocalAfterSkip.values
            .filterNotNull()
            .filterNot(String::isBlank)
            .distinct()
            .ifEmpty { fingerprintIds }
        // Registering one fingerprint at a time keeps a rejection from sinking the rest.
        val retry = registerOnServerEach(albumId, refreshedFingerprintIds, viaAlbumContribute)
        // On the plus, the right-hand map wins: for L1 refreshed to fpA and originally fpB, the
        // entry is fpB.
        val registeredAfterSkip = fpByLocalAfterSkip
            .mapNotNull { (localId, fp) -> fp?.let { localId to it } }
            .toMap() + fpByLocal
        // Passes true for sharedOwnerNeedsShare, so no share image is marked synced on this path.
        val safe = applyEnrolledAdds(
            albumId,
            retry,
            pendingLocalIds,
            registeredAfterSkip,
            deferredLocalIds + pendingLocalIds.filter {
                // Deferred ids are the earlier held-back ones plus those whose refreshed or
                // original fingerprint the server rejected.
                fpByLocalAfterSkip[it] in retry.failedFingerprintIds ||
                    registeredAfterSkip[it] in retry.failedFingerprintIds
            },
            viaAlbumContribute,
            true,
        )
        // Without full success the album also cools down; the method still returns true in every
        // case.
        if (!safe) markFlushUnprocessable(albumId)
        return true
    }

    /**
     * Heals pending album adds against the server: loads the album detail, prunes removed
     * synced members, and heals pending adds that are present on the server.
     * Returns 0 if any step fails.
     */
    private suspend fun healPendingAddsFromServer(albumId: String): Int {
        return try {
            // The time is taken before the detail load and passed to the prune along with the
            // removed fingerprints.
            val syncStartedAt = System.currentTimeMillis()
            val detail = repository.getAlbumDetail(albumId)
            membershipStore.pruneRemovedSyncedMembers(albumId, detail.removedFingerprintIds, syncStartedAt)
            // Both fingerprint ids and content fingerprint ids count as present on the server.
            val serverFingerprints = detail.photos
                .flatMap { photo ->
                    listOfNotNull(
                        photo.fingerprintId.takeIf { it.isNotBlank() },
                        photo.contentFingerprintId?.takeIf { it.isNotBlank() }
                    )
                }
                .toSet()
            // Server photos without a local asset id are left out; if two share one, the last
            // wins.
            val serverLocalAssetFingerprints = detail.photos
                .mapNotNull { photo ->
                    val localAssetId = photo.localAssetId?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    localAssetId to photo.fingerprintId
                }
                .toMap()
            // Returns the store's count of healed pending adds.
            membershipStore.healPendingAddsIfPresentOnServer(
                albumId,
                serverFingerprints,
                serverLocalAssetFingerprints
            )
        } catch (e: Exception) {
            // Any exception, not only API errors, turns into 0 healed.
            0
        }
    }

    /**
     * 应用 enrolled 的 flush add 结果，分三步：① 清掉本次未就绪的分享视频；
     * ② PATCH 判定已在册（[FlushAddResult.alreadyInAlbumItems]）的 ghost pending 行 →
     * [AlbumMembershipLocalStore.applyRemoves]；③ 其余 pending 行逐行
     * [AlbumMembershipLocalStore.markSynced]（优先用 fingerprintId，缺失时退回 [fpByLocal]）。
     *
     * 仅当 `added>0 || alreadyInAlbum>0` 且 `syncFailed==0` 时返回 true；无进度时直接返回，不做收敛。
     */
    private suspend fun applyEnrolledAdds(
        albumId: String,
        result: FlushAddResult,
        pendingLocalIds: List<String>,
        fpByLocal: Map<String, String?>,
        deferredLocalIds: Set<String>,
        viaAlbumContribute: Boolean,
        sharedOwnerNeedsShare: Boolean,
    ): Boolean {
        // Unready videos lose their share video flag before anything else.
        clearUnreadyShareVideos(albumId, result.unreadyVideoLocalIds)
        // With no acceptance, the returned expression is false.
        if (result.added <= 0 && result.alreadyInAlbum <= 0) {
            return (result.added > 0 || result.alreadyInAlbum > 0) && result.syncFailed == 0
        }
        // Contribute adds mark the album as a contribute target once something was accepted.
        if (viaAlbumContribute) {
            contributeTargetStore.mark(albumId)
        }
        // ②：PATCH 判定已在册（alreadyInAlbumItems）的 ghost pending 行 → applyRemoves。
        val ghostIds = AlbumContentDedup.ghostPendingLocalIds(
            pendingLocalIds.map { local ->
                Pair(local, membershipStore.fingerprintId(albumId, local) ?: fpByLocal[local])
            },
            result.alreadyInAlbumItems,
        ).toSet()
        if (ghostIds.isNotEmpty()) membershipStore.applyRemoves(albumId, ghostIds.toList())
        // ③：其余逐行 markSynced，排除延期 / ghost / 未就绪分享视频（FlushAddResult.unreadyVideoLocalIds）。
        // viaAlbumContribute 或 sharedOwnerNeedsShare 时跳过 markShareImageSynced。
        for (local in pendingLocalIds) {
            // Deferred, ghost and unready video rows keep their pending state.
            if (local in deferredLocalIds || local in ghostIds || local in result.unreadyVideoLocalIds) continue
            val fp = membershipStore.fingerprintId(albumId, local) ?: fpByLocal[local]
            membershipStore.markSynced(albumId, local, fp)
            // Only the owner route without share needs marks the share image synced.
            if (!viaAlbumContribute && !sharedOwnerNeedsShare) {
                membershipStore.markShareImageSynced(albumId, local)
            }
        }
        // Example: added 2 with syncFailed 1 returns false even though rows were marked synced.
        return (result.added > 0 || result.alreadyInAlbum > 0) && result.syncFailed == 0
    }

    // Returns true while the album's deadline lies in the future. Example: a deadline 10 seconds
    // ahead gives true; once it passes, the entry is removed and false is returned.
    private fun isFlushCoolingDown(albumId: String): Boolean {
        if (albumId.isBlank()) return false
        // A blank id or an album without a deadline never cools down.
        val until = flushUnprocessableUntilMs[albumId] ?: return false
        return if (until > System.currentTimeMillis()) {
            true
        } else {
            // remove with the old value keeps a newer deadline set by another thread in the
            // meantime.
            flushUnprocessableUntilMs.remove(albumId, until)
            false
        }
    }

    // Blank ids are ignored.
    private fun markFlushUnprocessable(albumId: String) {
        if (albumId.isBlank()) return
        // Sets the deadline to now plus 30 seconds, overwriting any earlier one.
        flushUnprocessableUntilMs[albumId] = System.currentTimeMillis() + 30_000L
    }

    // Lets a caller end the cooldown early so the next flush registers at once.
    fun clearFlushCooldown(albumId: String) {
        if (albumId.isBlank()) return
        flushUnprocessableUntilMs.remove(albumId)
    }

    // Sends each distinct fingerprint in its own call and sums the results. Example: [fp1, fp2,
    // fp1] makes two calls; if fp2 is rejected, syncFailed is 1 and failedFingerprintIds is {fp2}.
    private suspend fun registerOnServerEach(
        albumId: String,
        fingerprintIds: List<String>,
        viaAlbumContribute: Boolean,
    ): FlushAddResult {
        var created = 0
        var alreadyInAlbum = 0
        val alreadyInAlbumItems = ArrayList<AlreadyInAlbumItem>()
        val rejected = LinkedHashSet<String>()

        // No local ids are passed, so these calls carry no burst groups or person tags and report
        // no unready videos.
        for (fp in fingerprintIds.distinct()) {
            // 逐条注册，单条被拒（ApiException）时记录日志后继续下一条。
            try {
                val r = registerOnServer(
                    albumId = albumId,
                    fingerprintIds = listOf(fp),
                    viaAlbumContribute = viaAlbumContribute,
                )
                created += r.added
                alreadyInAlbum += r.alreadyInAlbum
                alreadyInAlbumItems += r.alreadyInAlbumItems
            } catch (e: ApiException) {
                // Only API errors are recorded as rejections; other exceptions leave this method.
                rejected += fp
                runCatching {
                    Log.i(
                        "AlbumSync",
                        "flushAdds one 422 album=$albumId fp=$fp code=${e.code} notInFamily=${e.isFingerprintNotInFamily}",
                    )
                }
            }
        }

        // The rejection count becomes syncFailed, which makes applyEnrolledAdds report failure.
        return FlushAddResult(
            created,
            alreadyInAlbum,
            rejected.size,
            alreadyInAlbumItems = alreadyInAlbumItems,
            failedFingerprintIds = rejected,
        )
    }

    // Clears the share video flag of each given id, one store call per id.
    private suspend fun clearUnreadyShareVideos(albumId: String, localIds: Set<String>) {
        localIds.forEach { id -> membershipStore.clearShareVideoSynced(albumId, id) }
    }

    // Builds an add request for the fingerprints, posts it to the owner or contribute endpoint,
    // and maps the server's unready videos back to local ids.
    private suspend fun registerOnServer(
        albumId: String,
        fingerprintIds: List<String>,
        viaAlbumContribute: Boolean,
        imageNotReady: Int = 0,
        localIds: List<String> = emptyList(),
        familyId: String? = null,
    ): FlushAddResult {
        /* Best-effort: enrich the add payload with burst and presentation groups
         * when local ids line up with the fingerprint ids; the add proceeds
         * without them on failure. */
        val burstPayload: AlbumAddBurstPayload? =
            if (localIds.size == fingerprintIds.size && localIds.isNotEmpty()) {
                runCatching { fingerprintSync.enrichAlbumAdd(localIds, fingerprintIds) }
                    .getOrNull()
            } else null
        /* Best-effort: attach person tags for these adds when a family id is
         * given; null on failure. */
        val personTags: List<PublishPersonTagItemDto>? =
            if (localIds.size == fingerprintIds.size && localIds.isNotEmpty() &&
                !familyId.isNullOrBlank()
            ) {
                runCatching {
                    personTagPublisher.get().tagsForAlbumAdd(
                        albumId, familyId, localIds, fingerprintIds,
                    )
                }.getOrNull()
            } else null
        // Empty presentation groups and burst keys that are all empty are dropped, so an extra
        // counts only when it carries data.
        val request = AddAlbumPhotosRequest(
            fingerprintIds = fingerprintIds,
            presentationGroups = burstPayload?.presentationGroups?.takeIf { it.isNotEmpty() },
            burstGroupKeys = burstPayload?.burstGroupKeys?.takeIf { it.any(String::isNotEmpty) },
            personTags = personTags,
        )
        // The richer add endpoints are used only when the request carries an extra; otherwise the
        // plain result endpoints take just the fingerprints.
        val addResponse: AddAlbumPhotosResponse = if (
            request.presentationGroups != null ||
            request.burstGroupKeys != null ||
            request.personTags != null
        ) {
            if (viaAlbumContribute) repository.contributeAlbumPhotos(albumId, request)
            else repository.addAlbumPhotos(albumId, request)
        } else {
            if (!viaAlbumContribute) repository.addPhotosToAlbumResult(albumId, fingerprintIds)
            else repository.contributePhotosToAlbumResult(albumId, fingerprintIds)
        }
        // Fingerprints the server reports as unready videos.
        val unreadyVids = addResponse.unreadyVideoFingerprintIds.toSet()
        // Local ids are matched by position. Example: fingerprints [f1, f2], local ids [L1, L2]
        // and unready {f2} give {L2}; without aligned ids the set is empty.
        val unready = if (localIds.size == fingerprintIds.size && localIds.isNotEmpty()) {
            fingerprintIds.zip(localIds).mapNotNull { (fp, lid) ->
                if (fp in unreadyVids) lid else null
            }.toSet()
        } else {
            emptySet()
        }
        // syncFailed is always 0 here; the caller's held-back count passes through as
        // imageNotReady.
        return FlushAddResult(
            added = addResponse.added,
            alreadyInAlbum = reconciledAlreadyInAlbumCount(
                sentCount = fingerprintIds.size,
                added = addResponse.added,
                alreadyInAlbum = addResponse.alreadyInAlbum,
                unreadyCount = unreadyVids.size,
            ),
            syncFailed = 0,
            imageNotReady = imageNotReady,
            alreadyInAlbumItems = addResponse.alreadyInAlbumItems,
            unreadyVideoLocalIds = unready,
        )
    }

    // Splits ids into those with a fingerprint after a sync and those without. Example: [L1, L2,
    // L1] with a fingerprint only for L1 gives confirmed [L1] and unconfirmed [L2].
    private suspend fun partitionConfirmedLocalIds(localAssetIds: List<String>): Pair<List<String>, List<String>> {
        val ids = localAssetIds.distinct()
        if (ids.isEmpty()) return emptyList<String>() to emptyList()
        // Fingerprints are synced before the lookup so freshly indexed assets count as confirmed.
        fingerprintSync.syncLocalIds(ids)
        val fpMap = fingerprintSync.fingerprintIdsForLocalIds(ids)
        val confirmed = ArrayList<String>()
        val unconfirmed = ArrayList<String>()
        for (lid in ids) {
            // A blank or missing fingerprint makes an id unconfirmed.
            val fp = fpMap[lid]
            if (!fp.isNullOrBlank()) confirmed += lid else unconfirmed += lid
        }
        return confirmed to unconfirmed
    }

    // Announces assets without a fingerprint so they get indexed; nothing is sent for an empty
    // list.
    private fun emitUnconfirmedNeedIndexing(
        albumId: String,
        localAssetIds: List<String>,
        rememberForManualEnroll: Boolean = false,
    ) {
        if (localAssetIds.isEmpty()) return
        // Ids that are not numbers are dropped. Example: ["12", "abc"] sends [12].
        val mediaIds = localAssetIds.mapNotNull { it.toLongOrNull() }
        unconfirmedEventBus.tryEmit(mediaIds, albumId, rememberForManualEnroll)
    }

    /**
     * Result of adding photos to an album via [SyncEngine.batchAddToAlbum] and reconciling.
     */
    data class AddResult(
        val added: Int,
        val alreadyInAlbum: Int,
        val failed: Int,
        /** Cloud file IDs skipped because Google Photos reported "item can't be found" (not ready yet). */
        val imageNotReadyIds: List<String> = emptyList(),
        /** Cloud file IDs where batchAddToAlbum succeeded but reconciliation did not confirm membership. */
        val unconfirmedIds: List<String> = emptyList(),
        /** Photos confirmed by API as already present in the album. Carries old local paths. */
        val alreadyInAlbumItems: List<AlreadyInAlbumItem> = emptyList(),
        /** VIDEO cloud IDs that remain in the local accumulator for retry (not-ready / unconfirmed). */
        val unreadyVideoIds: List<String> = emptyList(),
    )

    /** Counts and leftover items produced when a batch is flushed into an album. */
    private data class FlushAddResult(
        val added: Int,
        val alreadyInAlbum: Int,
        val syncFailed: Int,
        val imageNotReady: Int = 0,
        val unconfirmed: Int = 0,
        val alreadyInAlbumItems: List<AlreadyInAlbumItem> = emptyList(),
        /** Local IDs of videos that remain for retry. */
        val unreadyVideoLocalIds: Set<String> = emptySet(),
        /** Fingerprint IDs the server rejected. */
        val failedFingerprintIds: Set<String> = emptySet(),
    )
}
