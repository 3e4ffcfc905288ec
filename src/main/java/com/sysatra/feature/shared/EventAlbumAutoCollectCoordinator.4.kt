package com.sysatra.feature.shared

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Keeps event albums in step with their auto-collect settings: syncs remote date rules,
 * reacts to settings changes and confirms auto-collect previews.
 */
@Singleton
class EventAlbumAutoCollectCoordinator @Inject constructor(
    private val scanner: MediaStoreAlbumScanner,
    private val settingsStore: EventAlbumAutoCollectSettingsStore,
    private val dateRuleSync: EventAlbumDateRuleSync,
    private val previewStore: EventAlbumAutoCollectPreviewStore,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("EventAlbumAutoCollect"))
    internal val mutex = Mutex()
    private val ruleMutationMutex = Mutex()
    internal val confirmedEnrollPendingByAlbum = mutableMapOf<String, MutableSet<String>>()
    private val previewSeenByAlbum = mutableMapOf<String, MutableSet<String>>()
    private val previewPendingByAlbum = mutableMapOf<String, List<String>>()
    internal val pending = EventAlbumAutoCollectPendingQueue()

    suspend fun syncDateRulesNow() {
        val changed =
            dateRuleSync.sync { activeIds, rule, entry ->
                ruleMutationMutex.withLock {
                    // Locks are always taken ruleMutationMutex first, then mutex; taking them in
                    // the opposite order anywhere else could deadlock.
                    mutex.withLock {
                        val changedRule = settingsStore.applyRemote(activeIds, rule, entry)
                        if (changedRule) {
                            // A changed remote rule drops that album's queued items and preview
                            // state, and persists the queue before either lock is released.
                            pending.removeAlbum(rule.albumId)
                            clearPreviewStateLocked(rule.albumId)
                            persistDrainPendingLocked()
                        }
                        changedRule
                    }
                }
            }
        // Reseeding runs only when at least one rule changed, and after both locks are released.
        if (changed.isNotEmpty()) {
            noteEventAutoCollectSettingsChanged()
        }
    }

    fun notePhotoLibraryAccessChanged() {
        noteAppActive()
    }

    fun noteEventAutoCollectSettingsChanged() {
        scope.launch {
            // The scan runs before mutex is taken, so the lock is not held during MediaStore
            // queries.
            val fresh = withContext(Dispatchers.IO) { scanner.fresh() }
            mutex.withLock {
                val enabled = enabledAlbumIdsLocked()
                enabled.forEach { albumId ->
                    if (previewSeen(albumId).isEmpty()) {
                        previewSeenByAlbum[albumId] = fresh.toMutableSet()
                        previewStore.saveSeen(albumId, fresh)
                    }
                }
                // Iterating over a copy lets entries be removed without a
                // ConcurrentModificationException.
                previewSeenByAlbum.keys.toList().forEach { albumId ->
                    if (albumId !in enabled) {
                        previewSeenByAlbum.remove(albumId)
                        previewStore.clearSeen(albumId)
                        clearPreviewStateLocked(albumId)
                        pending.removeAlbum(albumId)
                        confirmedEnrollPendingByAlbum.remove(albumId)
                    }
                }
            }
            drainNow()
        }
    }

    fun previewPendingLocalIds(albumId: String): List<String> =
        previewPendingByAlbum[albumId]?.toList()
            ?: previewStore.loadPending(albumId)

    suspend fun confirmPreview(
        albumId: String,
        selectedIds: List<String>,
        unselectedIds: List<String>,
        deferredIds: List<String> = emptyList(),
    ): Int = ruleMutationMutex.withLock {
        confirmPreviewLocked(albumId, selectedIds, unselectedIds, deferredIds)
    }

}
