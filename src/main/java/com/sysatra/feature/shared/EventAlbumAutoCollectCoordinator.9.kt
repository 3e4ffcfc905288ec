package com.sysatra.feature.shared

import android.util.Log
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumListCacheStore
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class EventAlbumAutoCollectCoordinator @Inject constructor(
    private val detailSnapshotStore: AlbumDetailSnapshotStore,
    private val albumListCacheStore: AlbumListCacheStore,
    private val membershipStore: AlbumMembershipLocalStore,
    private val settingsStore: EventAlbumAutoCollectSettingsStore,
    private val previewStore: EventAlbumAutoCollectPreviewStore,
    private val ignoreStore: EventAlbumAutoCollectIgnoreStore,
) {

    private val mutex = Mutex()
    private val previewSeenByAlbum = mutableMapOf<String, MutableSet<String>>()
    private val previewPendingByAlbum = mutableMapOf<String, MutableList<String>>()
    private val previewPresentedByAlbum = mutableMapOf<String, MutableList<String>>()
    private val outstandingPreviewAlbumIds = mutableSetOf<String>()
    private val _previewRequest = MutableStateFlow<EventAlbumPreviewRequest?>(null)
    private val knownNonEventAlbumIds = ConcurrentHashMap.newKeySet<String>()

    // Builds one preview request covering every enabled album that still has unpresented pending items.
    private suspend fun presentAggregatedPreviewIfNeeded() {
        val candidates: List<String>
        // At most one preview is shown at a time: skip while albums from the last request are
        // still outstanding or a request is still published.
        if (outstandingPreviewAlbumIds.isNotEmpty()) return
        if (_previewRequest.value != null) return
        mutex.withLock {
            // An album qualifies only if its settings ask for a preview and at least one pending
            // id has not been presented yet.
            candidates = enabledAlbumIdsLocked().filter { id ->
                val settings = settingsStore.load(id) ?: return@filter false
                if (!settings.isEnabled || !settings.previewBeforeCollect) return@filter false
                val pending = previewPendingByAlbum[id].orEmpty()
                if (pending.isEmpty()) return@filter false
                val presented = previewPresentedByAlbum[id].orEmpty().toSet()
                pending.any { it !in presented }
            }
        }
        if (candidates.isEmpty()) return
        val cohorts = ArrayList<EventAlbumPreviewCohort>()
        // Titles are loaded once for the whole request, not once per album.
        val albumTitles = albumListCacheStore.loadAll().associate { it.id to it.title }
        for (albumId in candidates) {
            // Pending ids are copied under the lock so that loading assets happens outside it.
            val pending = mutex.withLock { previewPendingByAlbum[albumId].orEmpty().toList() }
            val assets = loadPreviewAssets(pending)
            // If none of the pending ids resolve to an asset, all preview state for the album is
            // dropped, including the stored copy.
            if (assets.isEmpty()) {
                mutex.withLock { clearPreviewStateLocked(albumId) }
                continue
            }
            // Pending is cut down to the ids that resolved and saved, so the next round skips the
            // rest. For example, 5 pending and 3 assets leaves those 3.
            if (assets.size != pending.size) {
                val prunedPending = assets.map(EventAlbumPreviewAsset::localAssetId)
                mutex.withLock {
                    previewPendingByAlbum[albumId] = prunedPending.toMutableList()
                    previewStore.savePending(albumId, prunedPending)
                }
            }
            val title = EventAlbumAutoCollectPreviewNaming.title(
                cachedTitle = albumTitles[albumId],
                detailTitle = detailSnapshotStore.load(albumId)?.title,
            )
            cohorts += EventAlbumPreviewCohort(
                albumId = albumId,
                title = title,
                assets = assets,
            )
        }
        if (cohorts.isEmpty()) return
        // Each candidate's current pending list is marked presented, so the same items do not
        // start another preview.
        mutex.withLock {
            for (albumId in candidates) {
                val pending = previewPendingByAlbum[albumId]?.toList().orEmpty()
                previewPresentedByAlbum[albumId] = pending.toMutableList()
                previewStore.savePresented(albumId, pending)
            }
            outstandingPreviewAlbumIds.clear()
            outstandingPreviewAlbumIds += candidates
        }
        Log.i("FNAUTO", "preview: present albums=${candidates.size} cohorts=${cohorts.size}")
        // The request is published only after presented and outstanding state has been saved.
        _previewRequest.value = EventAlbumPreviewRequest(cohorts = cohorts)
    }

    /**
     * Blank and duplicate ids are skipped and first-seen order is kept. For example, [a] plus [a,
     * "", b, b] gives [a, b].
     */
    private fun appendPreviewPending(albumId: String, localIds: List<String>) {
        val ignoredFingerprints = ignoreStore.fingerprintIds(albumId)
        val pending = previewPendingByAlbum.getOrPut(albumId) { mutableListOf() }
        val pendingSet = HashSet(pending)
        for (id in localIds) {
            if (id.isBlank() || id in pendingSet) continue
            pending += id
            pendingSet.add(id)
        }
        if (ignoredFingerprints.isNotEmpty()) {
        }
        previewStore.savePending(albumId, pending)
    }

    /**
     * Called from inside mutex.withLock.
     */
    private fun clearPreviewStateLocked(albumId: String) {
        outstandingPreviewAlbumIds.remove(albumId)
        previewPendingByAlbum.remove(albumId)
        previewPresentedByAlbum.remove(albumId)
        previewStore.clear(albumId)
    }

    /**
     * Loaded from the store on first use and kept in memory after that.
     */
    private fun previewSeen(albumId: String): MutableSet<String> =
        previewSeenByAlbum.getOrPut(albumId) { previewStore.loadSeen(albumId).toMutableSet() }

    private fun enabledAlbumIdsLocked(): Set<String> = settingsStore.allAlbumIds()
        .mapNotNull { albumId ->
            val entry = settingsStore.entry(albumId) ?: return@mapNotNull null
            val settings = entry.settings ?: return@mapNotNull null
            if (!settings.isEnabled) return@mapNotNull null
            // An album that needs confirmation counts as enabled only once it has been noted as
            // non-event.
            if (entry.needsConfirmation && !knownNonEventAlbumIds.contains(albumId)) return@mapNotNull null
            albumId
        }
        .toSet()

    /** Records albums known not to be event albums, so ones awaiting confirmation still count as enabled. */
    fun noteNonEventAlbums(ids: Set<String>) {
        // This is a concurrent set, so it can be called without the mutex. Ids are only ever
        // added.
        knownNonEventAlbumIds.addAll(ids)
    }

    private suspend fun existingFingerprintIds(albumId: String): Set<String> {
        val visible = membershipStore.visibleLocalIds(albumId)
        if (visible.isEmpty()) return emptySet()
        return fingerprintSyncIds(visible)
    }

}
