package com.sysatra.feature.shared

import android.util.Log
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.getByMediaIdsSafe
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@Singleton
class EventAlbumAutoCollectCoordinator @Inject constructor(
    watchSettings: EventAlbumAutoCollectWatchSettings,
    private val database: SysaTraDatabase,
    private val previewStore: EventAlbumAutoCollectPreviewStore
) {
    private val mediaStoreProbe = EventAlbumMediaStoreProbe(watchSettings)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mutex = Mutex()
    private val pending = EventAlbumAutoCollectPendingQueue()
    private val seenLocalIds: MutableSet<String> = mutableSetOf()
    private var baselineEstablished = false
    private val suppressedLocalIds: MutableSet<String> = mutableSetOf()

    private val previewSeenByAlbum: MutableMap<String, MutableSet<String>> = mutableMapOf()
    private val previewPendingByAlbum: MutableMap<String, List<String>> = mutableMapOf()
    private val previewPresentedByAlbum: MutableMap<String, List<String>> = mutableMapOf()

    /** 对比库与 fresh 集：只入队新增（发现尽量从简）。 */
    suspend fun reconcileLibraryChanges() {
        // The MediaStore scan runs on IO before the mutex is taken, so the lock is never held
        // during the scan.
        val freshIds = withContext(Dispatchers.IO) { mediaStoreProbe.allImageLocalIds() }
        var ready = false

        mutex.withLock {
            val enabled = enabledAlbumIdsLocked()
            // Copies each album's seen set, so diff never reads the live mutable sets.
            val previewSeenSnapshot = enabled.associateWith { previewSeen(it).toSet() }

            val result = EventAlbumAutoCollectReconcile.diff(
                freshIds = freshIds,
                baselineEstablished = baselineEstablished,
                seenGlobal = seenLocalIds,
                previewSeenByAlbum = previewSeenSnapshot,
                enabledAlbums = enabled,
                suppressedGlobal = suppressedLocalIds
            )

            // Returns before baseline and seen are updated, so the next reconcile is still treated
            // as the first baseline.
            if (result.skippedEmptyBaseline) {
                Log.i("FNAUTO", "reconcile: skip first baseline empty fresh")
                return@withLock
            }

            baselineEstablished = result.baselineEstablished
            // The seen set is replaced wholesale by the diff result.
            seenLocalIds.clear()
            seenLocalIds.addAll(result.seenLocalIds)

            result.previewSeenUpdates.forEach { (albumId, ids) ->
                previewSeenByAlbum[albumId] = ids.toMutableSet()
                previewStore.saveSeen(albumId, ids)
            }

            result.newcomersByAlbum.forEach { (albumId, localIds) ->
                pending.enqueue(localIds, listOf(albumId))
            }
            if (result.newcomersByAlbum.isNotEmpty()) {
                persistDrainPendingLocked()
            }
            Log.i(
                "FNAUTO",
                "reconcile: fresh=${freshIds.size} seen=${seenLocalIds.size} previewNew=${result.newcomersByAlbum.mapValues { it.value.size }}"
            )
            ready = true
        }
        // Runs after the lock is released, and only when the reconcile was not skipped.
        if (ready) drainNow()
    }

    /** 已发现但尚未 present 的照片：重新入队。 */
    private suspend fun recoverNoticedUnpresented() {
        val now = System.currentTimeMillis()
        val enabled = mutex.withLock { enabledAlbumIdsLocked() }
        for (albumId in enabled) {
            val seen: Set<String>
            val pendingSent: List<String>
            val presented: List<String>
            val pendingLocal: List<String>
            // The lock is taken per album and released before the database read, so state may
            // change between these reads.
            mutex.withLock {
                seen = previewSeen(albumId).toSet()
                pendingSent = previewPendingByAlbum[albumId].orEmpty()
                presented = previewPresentedByAlbum[albumId].orEmpty()
                pendingLocal = pending.pendingLocalIds(albumId)
            }
            if (seen.isEmpty()) continue
            // Ids that are not numeric are dropped here and can never be recovered.
            val seenLongIds = seen.mapNotNull { it.toLongOrNull() }
            val takenMillisByLocalId = withContext(Dispatchers.IO) {
                database.localAssetDao().getByMediaIdsSafe(seenLongIds)
                    .filter { it.shouldSurfaceAsNewPhoto() }
                    .associate { it.mediaId.toString() to it.dateTakenMillis }
            }
            val recovered = EventAlbumAutoCollectRecovery.recentNoticedUnpresented(
                seenInPreview = seen,
                pendingLocalIds = pendingSent + pendingLocal,
                presentedLocalIds = presented,
                takenMillisByLocalId = takenMillisByLocalId,
                now = now
            )
            if (recovered.isNotEmpty()) {
                mutex.withLock {
                    pending.enqueue(recovered, listOf(albumId))
                    persistDrainPendingLocked()
                }
                Log.i("FNAUTO", "recover: album=$albumId noticedUnpresented=${recovered.size}")
            }
        }
    }

    /**
     * The Locked suffix means callers must hold mutex.
     */
    private fun persistDrainPendingLocked() {
        val snap = pending.snapshotIds()
        // Union of stored and live album keys, so an album whose queue emptied gets its stored
        // list overwritten with an empty one.
        val albumIds = previewStore.loadAllDrainPending().keys + snap.keys
        for (albumId in albumIds) {
            previewStore.saveDrainPending(albumId, snap[albumId].orEmpty())
        }
    }

}
