package com.sysatra.feature.shared

import dagger.Lazy
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class EventAlbumAutoCollectCoordinator @Inject constructor(
    private val ignoreStore: EventAlbumAutoCollectIgnoreStore,
    private val previewStore: EventAlbumAutoCollectPreviewStore,
    private val albumSyncService: Lazy<AlbumSyncService>,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val mutex = Mutex()

    private val previewPendingByAlbum = mutableMapOf<String, MutableList<String>>()
    private val previewPresentedByAlbum = mutableMapOf<String, MutableList<String>>()

    /**
     * Per album, the confirmed local ids whose enqueue did not fully go through.
     */
    internal val confirmedEnrollPendingByAlbum = mutableMapOf<String, MutableSet<String>>()

    private val outstandingPreviewAlbumIds = mutableSetOf<String>()

    private val _previewRequest = MutableStateFlow<EventAlbumPreviewRequest?>(null)

    private suspend fun confirmPreviewLocked(
        albumId: String,
        selectedLocalImageIds: List<String>,
        unselectedLocalImageIds: List<String>,
        deferredLocalImageIds: List<String>,
    ): Int {
        // Copies the pending and presented lists under the lock and then releases it, so the
        // enqueue and the IO fingerprinting below run without holding the mutex.
        val previewSnapshot = mutex.withLock {
            val pending = previewPendingByAlbum[albumId]?.toList().orEmpty()
            val presented = previewPresentedByAlbum[albumId]?.toSet().orEmpty()
            pending to presented
        }
        val pending = previewSnapshot.first
        // Returns 0 without touching any store when nothing is pending or no given id was
        // presented.
        if (pending.isEmpty()) {
            return 0
        }

        // Only allow user actions for ids that were actually presented to the user.
        val presentedSet = previewSnapshot.second
        val pendingSet = pending.toSet()
        val visibleSet = pendingSet.intersect(presentedSet)
        val selected = selectedLocalImageIds.filter { it in visibleSet }
        val unselected = unselectedLocalImageIds.filter { it in visibleSet }
        val deferred = deferredLocalImageIds.filter { it in visibleSet }
        if (selected.isEmpty() && unselected.isEmpty() && deferred.isEmpty()) {
            return 0
        }

        var enrolled = 0
        if (selected.isNotEmpty()) {
            enrolled = albumSyncService.get().enqueueLocalAdd(albumId, selected)
            // A partial enqueue records every selected id, not only the ones that failed.
            if (enrolled < selected.size) {
                mutex.withLock {
                    confirmedEnrollPendingByAlbum
                        .getOrPut(albumId) { mutableSetOf() }
                        .addAll(selected)
                }
            }
        }
        if (unselected.isNotEmpty()) {
            val fingerprints = withContext(Dispatchers.IO) {
                fingerprintSyncIds(unselected)
            }
            if (fingerprints.isNotEmpty()) {
                ignoreStore.mark(albumId, fingerprints)
            }
        }

        mutex.withLock {
            outstandingPreviewAlbumIds.remove(albumId)
            val unselectedSet = unselected.toSet()
            val deferredSet = deferred.toSet()

            // Items not yet presented stay pending unless they were ignored.
            val notYetPresented = pending.filter { it !in presentedSet && it !in unselectedSet }

            // Deferred items keep their "already shown" status.
            val presentedStillPending = pending.filter { it in deferredSet && it !in unselectedSet }

            // Keeps the original pending order. Example: pending [a, b, c], presented {a, b},
            // deferred [b], selected [a] gives [b, c], so a selected or unselected presented id
            // leaves the queue.
            val remaining = pending.filter { it in notYetPresented.toSet() || it in presentedStillPending.toSet() }
            if (remaining.isEmpty()) {
                clearPreviewStateLocked(albumId)
            } else {
                previewPendingByAlbum[albumId] = remaining.toMutableList()
                previewStore.savePending(albumId, remaining)
                // Only the deferred ids stay marked as presented, so ids not yet shown cannot be
                // acted on until a later preview shows them.
                val newShown = presentedStillPending
                if (newShown.isEmpty()) {
                    previewPresentedByAlbum.remove(albumId)
                    previewStore.savePresented(albumId, emptyList())
                } else {
                    previewPresentedByAlbum[albumId] = newShown.toMutableList()
                    previewStore.savePresented(albumId, newShown)
                }
            }
        }
        return enrolled
    }

    fun dismissPreview(albumId: String) {
        scope.launch {
            mutex.withLock {
                outstandingPreviewAlbumIds.remove(albumId)
                val pending = previewPendingByAlbum[albumId]?.toList().orEmpty()
                if (pending.isNotEmpty()) {
                    // Dismissing marks everything pending as presented, so a later confirm may act
                    // on all of it.
                    previewPresentedByAlbum[albumId] = pending.toMutableList()
                    previewStore.savePresented(albumId, pending)
                }
            }
        }
    }

    fun clearPreviewRequest(requestId: String?) {
        val current = _previewRequest.value ?: return
        // A null id clears whatever request is current. A different id leaves a newer request in
        // place.
        if (requestId != null && current.id != requestId) {
            return
        }
        _previewRequest.value = null
    }

}
