package com.sysatra.feature.shared

import android.util.Log
import com.sysatra.core.datastore.AlbumLifecycleEvent
import com.sysatra.core.datastore.AlbumLifecycleEventBus
import com.sysatra.core.datastore.AlbumLocalIdRemapper
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AlbumPendingCreateStore
import com.sysatra.core.datastore.AlbumPendingDeleteStore
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import dagger.Lazy
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumSyncService @Inject constructor(
    private val repository: SysaTraRepository,
    private val membershipStore: AlbumMembershipLocalStore,
    private val pendingCreateStore: AlbumPendingCreateStore,
    private val pendingDeleteStore: AlbumPendingDeleteStore,
    private val localIdRemapper: AlbumLocalIdRemapper,
    private val fingerprintSync: AlbumFlushFingerprintSync,
    private val eventBus: AlbumLifecycleEventBus,
    private val eventAutoCollectSettingsStore: EventAlbumAutoCollectSettingsStore,
    private val eventAlbumAutoCollectCoordinator: Lazy<EventAlbumAutoCollectCoordinator>,
    private val eventAutoCollectIgnoreStore: EventAlbumAutoCollectIgnoreStore,
    private val eventAutoCollectPreviewStore: EventAlbumAutoCollectPreviewStore,
    private val albumRejectionStore: AlbumRejectionStore,
) {
    suspend fun flushPendingDeletes(familyId: String) {
        if (!canFlush()) return
        for (albumId in pendingDeleteStore.pendingDeletes(familyId)) {
            try {
                repository.deleteAlbum(albumId)
            } catch (e: ApiException) {
                // A not-found reply means the album is already gone on the server, so the queued
                // delete is dropped; any other error leaves it queued for a later flush.
                if (e.isAlbumNotFound()) pendingDeleteStore.remove(albumId, familyId)
                continue
            }
            try {
                pendingDeleteStore.remove(albumId, familyId)
            } catch (e: ApiException) {
                if (e.isAlbumNotFound()) pendingDeleteStore.remove(albumId, familyId)
            }
        }
    }

    suspend fun flushPendingCreates(familyId: String): Boolean {
        // Returns false without emitting events when flushing is not allowed or nothing is queued.
        if (!canFlush()) return false
        val creates = pendingCreateStore.flushableCreates(familyId)
        if (creates.isEmpty()) return false
        var mutated = false
        var remapped = false
        for (pending in creates) {
            val created = try {
                repository.createAlbum(
                    name = pending.title,
                    visibility = pending.visibility,
                    albumType = pending.albumType,
                    clientAlbumId = pending.localAlbumId,
                )
            } catch (e: ApiException) {
                // A failed create stays queued for a later flush, and the rest of the batch still
                // runs.
                continue
            }
            if (created.id != pending.localAlbumId) {
                // The server assigned a different id: move every local reference to it.
                try {
                    // These remaps run in order, so an ApiException partway leaves the earlier
                    // stores already moved and this album is not counted as changed.
                    localIdRemapper.remap(pending.localAlbumId, created.id, familyId)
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
                    // When the server keeps the client id, only the queue entry needs removing.
                    pendingCreateStore.remove(pending.localAlbumId, familyId)
                    mutated = true
                } catch (_: ApiException) {
                }
            }
        }
        if (!mutated && !remapped) return false
        // The coordinator is resolved through dagger.Lazy only here, after at least one album
        // changed.
        eventAlbumAutoCollectCoordinator.get().syncDateRulesNow()
        eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(""))
        return mutated || remapped
    }

    /**
     * Returns how many memberships were rebound; 0 for a blank album id or an empty mapping.
     */
    suspend fun rebindDeadMemberships(albumId: String): Int {
        if (albumId.isBlank()) return 0
        val (knownLocalPhotoIds, mapping) = fingerprintSync.rebindInputsForAlbum(albumId)
        if (mapping.isEmpty()) return 0
        val rebound = membershipStore.rebindDeadLocalIds(
            albumId,
            knownLocalPhotoIds,
            mapping,
        )
        // Logs only when something was actually rebound.
        if (rebound > 0) {
            Log.i("AlbumMembership", "rebind album=$albumId rebound=$rebound")
        }
        return rebound
    }
}
