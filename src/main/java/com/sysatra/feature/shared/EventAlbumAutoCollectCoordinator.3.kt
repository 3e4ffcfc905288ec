package com.sysatra.feature.shared

import android.content.Context
import android.database.ContentObserver
import android.os.HandlerThread
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.LibraryIndexBatchEventBus
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class EventAlbumAutoCollectCoordinator @Inject constructor(
    @ApplicationContext private val context: Context,
    private val previewStore: EventAlbumAutoCollectPreviewStore,
    private val authTokenStore: AuthTokenStore,
    private val batchEventBus: LibraryIndexBatchEventBus,
    private val mediaStoreProbe: EventAlbumMediaStoreProbe,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope or its siblings; stop()
     * cancels only batchJob and networkJob, not the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val mutex = Mutex()
    private val pending = EventAlbumAutoCollectPendingQueue()
    private val previewSeenByAlbum = mutableMapOf<String, MutableSet<String>>()
    private val previewPendingByAlbum = mutableMapOf<String, MutableList<String>>()
    private val previewPresentedByAlbum = mutableMapOf<String, MutableList<String>>()

    private var started = false
    private var networkJob: Job? = null
    private var batchJob: Job? = null
    private var mediaObserver: ContentObserver? = null
    private var mediaObserverThread: HandlerThread? = null

    // Treats the process coming to the foreground as app activity.
    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            noteAppActive()
        }
    }

    suspend fun start() {
        val account = authTokenStore.getUserId()
        // The account is bound on every call, before the started check, so a repeat start()
        // rebinds and resyncs date rules without registering observers a second time.
        bindAccount(account)
        if (started) {
            syncDateRules()
            return
        }
        started = true

        syncDateRules()

        scope.launch {
            // Replaces the in-memory preview maps and the drain queue with the stored copies under
            // the mutex, so the pruning, recovery and reconciliation below see the restored state.
            mutex.withLock {
                previewPendingByAlbum.clear()
                previewPendingByAlbum.putAll(
                    previewStore.loadAllPending().mapValues { it.value.toMutableList() },
                )
                previewPresentedByAlbum.clear()
                previewPresentedByAlbum.putAll(
                    previewStore.loadAllPresented().mapValues { it.value.toMutableList() },
                )
                previewSeenByAlbum.clear()
                previewStore.loadAllSeen().forEach { (albumKey, ids) ->
                    previewSeenByAlbum[albumKey] = ids.toMutableSet()
                }
                pending.restoreIds(previewStore.loadAllDrainPending())
            }
            pruneMissingAlbumsIfListReady()
            recoverNoticedUnpresented()
            reconcileLibraryChanges()
        }

        val (observer, observerThread) = registerImageObserver(
            context = context,
            mediaStoreProbe = mediaStoreProbe,
        ) {
            scope.launch { onMediaStoreChanged() }
        }
        mediaObserver = observer
        mediaObserverThread = observerThread
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        batchJob = scope.launch {
            // collectLatest cancels an onBatchEvent still running when a newer batch event
            // arrives.
            batchEventBus.events.collectLatest { onBatchEvent() }
        }
        // Both watchers are children of networkJob, so cancelling it in stop() ends both.
        networkJob = scope.launch {
            launch { watchNetworkState() }
            launch { watchRetryState() }
        }
    }

    // Tear down observers, lifecycle hook, and background jobs.
    fun stop() {
        if (!started) return
        started = false
        mediaObserver?.let { context.contentResolver.unregisterContentObserver(it) }
        mediaObserver = null
        // quitSafely lets messages already due run before the looper stops.
        mediaObserverThread?.quitSafely()
        mediaObserverThread = null
        ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver)
        batchJob?.cancel()
        networkJob?.cancel()
    }

    /**
     * Date rule sync runs in its own coroutine, so it may finish before or after the prune,
     * reconcile and drain sequence.
     */
    fun noteAppActive() {
        syncDateRules()
        scope.launch {
            pruneMissingAlbumsIfListReady()
            reconcileLibraryChanges()
            drainNow()
        }
    }

    // Runs syncDateRulesNow in the background.
    fun syncDateRules() {
        scope.launch { syncDateRulesNow() }
    }

    companion object {
    }
}
