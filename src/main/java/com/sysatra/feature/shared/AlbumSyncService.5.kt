package com.sysatra.feature.shared

import com.sysatra.core.datastore.AlbumLifecycleEvent
import com.sysatra.core.datastore.AlbumLifecycleEventBus
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.AlbumMembershipSyncState
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumSyncService @Inject constructor(
    private val tokenStore: AuthTokenStore,
    private val membershipStore: AlbumMembershipLocalStore,
    private val shareImageDrain: AlbumShareImageDrain,
    private val shareVideoDrain: AlbumShareVideoDrain,
    private val liveMotionDrain: AlbumLiveMotionDrain,
    private val eventBus: AlbumLifecycleEventBus,
) {
    private val flushInFlight = ConcurrentHashMap.newKeySet<String>()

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
        // A second concurrent call for the same album returns true without flushing. Blank ids are
        // never tracked, so they can flush concurrently.
        if (albumId.isNotBlank() && !flushInFlight.add(albumId)) return true
        try {
        pruneDeadMemberships(albumId)
        val resolvedFamilyId = familyId ?: tokenStore.getFamily()?.id
        val hasAccount = shouldSyncAlbumMembershipToCloud(albumId)
        // Without cloud sync, pending adds are frozen as local rather than uploaded, and any
        // frozen record counts as a change.
        val frozenCount = if (hasAccount) 0 else membershipStore.freezePendingAddsAsLocal(albumId)
        val records = membershipStore.pendingRecords(albumId)
        val contributorVia = viaAlbumContribute || isContributorAlbum(albumId)
        var changed = frozenCount > 0
        var ok = true
        if (records.isNotEmpty()) {
            val removes = records.filter { it.parsedSyncState == AlbumMembershipSyncState.PendingRemove }
            if (removes.isNotEmpty()) {
                // A missing family id is passed on as an empty string.
                ok = flushRemoves(removes, albumId, resolvedFamilyId ?: "", contributorVia)
            }
            val adds = if (hasAccount) {
                records.filter { it.parsedSyncState == AlbumMembershipSyncState.PendingAdd }
            } else {
                emptyList()
            }
            if (adds.isNotEmpty()) {
                // flushAdds runs even when removes failed; putting ok last keeps that earlier
                // failure in the result.
                ok = flushAdds(adds, albumId, resolvedFamilyId ?: "", contributorVia) && ok
            }
            // Shared media is drained only after adds were flushed to an album that is shared.
            if (adds.isNotEmpty() && ok) {
                if (contributorVia) {
                    shareImageDrain.drainShareImagesForAlbum(albumId, resolvedFamilyId)
                    shareVideoDrain.drainShareVideosForAlbum(albumId, resolvedFamilyId)
                    liveMotionDrain.drainLiveMotionForAlbum(albumId, resolvedFamilyId)
                } else if (albumIsSharedWithOthers(albumId)) {
                    shareImageDrain.drainFamilyShareImagesForAlbum(albumId, resolvedFamilyId)
                    shareVideoDrain.drainShareVideosForAlbum(albumId, resolvedFamilyId)
                    liveMotionDrain.drainLiveMotionForAlbum(albumId, resolvedFamilyId)
                }
            }
            // Any drop in the pending count since the first read counts as a change, even when ok
            // is false.
            if (membershipStore.pendingRecords(albumId).size < records.size) changed = true
        }
        if (changed) {
            eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(albumId))
        }
        return ok
        } finally {
            // Mirrors the guard above, so a blank id is never removed from the set.
            if (albumId.isNotBlank()) flushInFlight.remove(albumId)
        }
    }

}
