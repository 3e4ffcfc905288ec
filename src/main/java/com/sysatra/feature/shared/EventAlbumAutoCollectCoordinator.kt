/*
 * Watches the device image library, index batch events, network, charging and foreground state,
 * and turns newly noticed images into additions to event albums with auto-collect enabled.
 * Reconcile passes put new ids into the pending drain queue. drainNow filters them per album
 * through indexing, person and scanner rules, then either enqueues them on the album sync service
 * or appends them to preview lists. presentAggregatedPreviewIfNeeded bundles those lists into one
 * previewRequest, answered through confirmPreview or dismissPreview. The in-memory maps are
 * guarded by mutex and mirrored into previewStore so start() can restore them, and wherever both
 * locks are held, ruleMutationMutex is taken before mutex.
 */
package com.sysatra.feature.shared

import com.sysatra.core.database.LocalAssetEntity
import android.content.Context
import android.database.ContentObserver
import android.os.HandlerThread
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumListCacheStore
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AlbumPendingCreateStore
import com.sysatra.core.datastore.AlbumPendingDeleteStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.LibraryIndexBatchEventBus
import com.sysatra.core.datastore.MePersonStore
import com.sysatra.core.network.NetworkMonitor
import dagger.Lazy
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.withContext
import com.sysatra.core.database.clusterMediaLinksForMediaIdsSafe
import com.sysatra.core.database.getByMediaIdsSafe
import com.sysatra.core.database.getFingerprintIndexByMediaIdsSafe
import com.sysatra.feature.common.TransferNetworkPolicy
import android.util.Log
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.lifecycle.Lifecycle
import com.sysatra.core.database.PersonDisplayName

/**
 * Shared by drainNow, recovery and preview loading, so all three apply the same surfacing rule. A
 * screen capture counts as a screenshot only when the user has not marked it as a photo.
 */
internal fun LocalAssetEntity.shouldSurfaceAsNewPhoto(): Boolean = EventAlbumAutoCollectPreviewPolicy.shouldSurfaceAsNewPhoto(
    contentKindRaw = contentKindRaw,
    isScreenshot = contentKindRaw == "screenCapture" && !userMarkedAsPhoto,
    userMarkedAsPhoto = userMarkedAsPhoto,
    userHiddenAtMillis = userHiddenAtMillis,
)

/**
 * Keeps event albums in step with their auto-collect settings: syncs remote date rules,
 * reacts to settings changes and confirms auto-collect previews.
 */
@Singleton
class EventAlbumAutoCollectCoordinator @Inject constructor(
    @ApplicationContext private val context: Context,
    private val database: SysaTraDatabase,
    private val settingsStore: EventAlbumAutoCollectSettingsStore,
    private val dateRuleSync: EventAlbumDateRuleSync,
    private val ignoreStore: EventAlbumAutoCollectIgnoreStore,
    private val previewStore: EventAlbumAutoCollectPreviewStore,
    private val rejectionStore: AlbumRejectionStore,
    private val membershipStore: AlbumMembershipLocalStore,
    private val detailSnapshotStore: AlbumDetailSnapshotStore,
    private val albumListCacheStore: AlbumListCacheStore,
    private val pendingCreateStore: AlbumPendingCreateStore,
    private val pendingDeleteStore: AlbumPendingDeleteStore,
    private val memberDefaults: Lazy<EventAlbumAutoCollectMemberDefaults>,
    private val mePersonStore: MePersonStore,
    private val authTokenStore: AuthTokenStore,
    internal val networkMonitor: NetworkMonitor,
    private val batchEventBus: LibraryIndexBatchEventBus,
    internal val mediaStoreProbe: EventAlbumMediaStoreProbe,
    private val albumSyncService: Lazy<AlbumSyncService>,
) {
    // Passed into EventAlbumAutoCollectReconcile.diff and taken back from its result on each
    // applied reconcile. bindAccount resets it to false when the owner changes.
    private var baselineEstablished = false
    // Collector of index batch events, started by start() and cancelled by stop().
    private var batchJob: Job? = null
    // Starts as null, so a first bindAccount(null) returns at once: no reset runs and
    // settingsStore.useAccount is not called.
    private var boundAccount: String? = null
    // Returned by registerImageObserver together with its handler thread; stop() unregisters it
    // and clears the field.
    private var mediaObserver: ContentObserver? = null
    // Quit by stop() after the observer is unregistered.
    private var mediaObserverThread: HandlerThread? = null
    // Parent of the online and Wi-Fi collectors, so cancelling this one job stops both.
    private var networkJob: Job? = null
    // A second start() while this is true only re-syncs date rules and registers nothing again.
    private var started = false

    // Because of SupervisorJob, a failing launched task does not cancel its siblings. stop()
    // cancels only batchJob and networkJob, so the scope stays usable after stop and start.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Internal so handleBatchEvent can lock it. It guards the preview maps, seenLocalIds, pending
    // and confirmedEnrollPendingByAlbum, and methods named ...Locked expect it held. kotlinx Mutex
    // is not reentrant, so drainNow and presentAggregatedPreviewIfNeeded are called only outside
    // withLock blocks.
    internal val mutex = Mutex()

    // Taken by syncDateRulesNow and confirmPreview, so a remote rule change and a user's preview
    // answer never interleave for an album.
    private val ruleMutationMutex = Mutex()

    // Per-album queue of local ids awaiting a drain. After changing it, callers run
    // persistDrainPendingLocked so start() can restore it with restoreIds.
    internal val pending = EventAlbumAutoCollectPendingQueue()

    // Replaced wholesale with result.seenLocalIds on each applied reconcile. ignoreAppWrittenAsset
    // adds to it, and bindAccount clears it on an owner change.
    private val seenLocalIds = mutableSetOf<String>()

    /**
     * 经 [ignoreAppWrittenAsset] 登记的应用自身写入资产的 localId。
     */
    private val suppressedLocalIds = mutableSetOf<String>()

    /**
     * 各相册已见的 localId，经 previewStore 按相册持久化。
     */
    private val previewSeenByAlbum = mutableMapOf<String, MutableSet<String>>()
    // Ids waiting to be shown in a preview, in the order they were appended. Every change is
    // written back with previewStore.savePending, or dropped with previewStore.clear.
    private val previewPendingByAlbum = mutableMapOf<String, MutableList<String>>()
    // The ids of an album's pending list already shown to the user. An album joins a new preview
    // only while some pending id is missing from this list.
    private val previewPresentedByAlbum = mutableMapOf<String, MutableList<String>>()

    /**
     * Per album, the confirmed local ids whose enqueue did not fully go through.
     */
    internal val confirmedEnrollPendingByAlbum = mutableMapOf<String, MutableSet<String>>()

    // Albums in the preview now awaiting an answer. While it is non-empty,
    // presentAggregatedPreviewIfNeeded builds nothing, and confirmPreview or dismissPreview
    // removes the album again.
    private val outstandingPreviewAlbumIds = mutableSetOf<String>()

    /**
     * 单请求槽：当前待展示的 [EventAlbumPreviewRequest]，无则为 null。
     */
    private val _previewRequest = MutableStateFlow<EventAlbumPreviewRequest?>(null)
    // Read-only view for the UI. It is set only by presentAggregatedPreviewIfNeeded and emptied by
    // clearPreviewRequest, pruning or an account reset.
    val previewRequest: StateFlow<EventAlbumPreviewRequest?> = _previewRequest.asStateFlow()

    /**
     * 应用回到前台（onStart）时调用 [noteAppActive]。
     */
    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            noteAppActive()
        }
    }

    // A concurrent set, because noteNonEventAlbums writes it without taking mutex.
    // enabledAlbumIdsLocked reads it to let albums flagged needsConfirmation count as enabled.
    private val knownNonEventAlbumIds: ConcurrentHashMap.KeySetView<String, Boolean> =
        ConcurrentHashMap.newKeySet()

    // region lifecycle / wiring

    fun ignoreAppWrittenAsset(localId: String) {
        // Blank ids are ignored before any work is launched.
        if (localId.isBlank()) return
        // Returns before anything is recorded; the update waits for mutex, so a reconcile already
        // holding the lock runs without this id suppressed.
        scope.launch {
            mutex.withLock {
                // The suppressed set is passed to every later reconcile diff.
                suppressedLocalIds.add(localId)
                seenLocalIds.add(localId)
                // 在每个开启的相册中把该资产记为已见，并移出待处理队列。
                for (albumId in enabledAlbumIdsLocked()) {
                    val seen = previewSeen(albumId)
                    // The store is written only when the id was new to that album's seen set.
                    if (seen.add(localId)) {
                        previewSeenByAlbum[albumId] = seen
                        previewStore.saveSeen(albumId, seen)
                    }
                    pending.remove(listOf(localId), albumId)
                    // Removes every copy of the id from the album's in-memory preview list.
                    previewPendingByAlbum[albumId]?.removeAll { it == localId }
                }
            }
        }
    }

    // Any account change first calls stop(), which clears started, so a start() that binds a
    // different account goes on to re-register observers and jobs. With the same account it
    // returns before stop().
    suspend fun bindAccount(account: String?) {
        // 幂等：已绑定同一账号时直接返回。
        if (boundAccount == account) return

        // 先停止当前运行，再切换账号。
        stop()

        // 读取上次绑定的账号归属记录。
        val ownerPrefs = context.getSharedPreferences("sysatra_auto_collect_owner", Context.MODE_PRIVATE)
        // This is null on the first bind, which never equals a signed-in account, so such a bind always
        // runs the full reset below.
        val persistedUser = ownerPrefs.getString("user_id", null)

        // The reset runs under mutex so no drain or reconcile sees half-cleared maps.
        mutex.withLock {
            // 账号切换或无归属记录时，清除此前待弹/已弹队列，不带入下一账号。
            if (persistedUser != account) {
                (previewStore.loadAllPending().keys + previewStore.loadAllPresented().keys +
                    previewStore.loadAllSeen().keys + previewStore.loadAllDrainPending().keys)
                    .forEach {
                        // Clears pending and presented entries and the seen set for every album id
                        // found in any of the four stored maps.
                        previewStore.clear(it)
                        previewStore.clearSeen(it)
                    }
                pending.clear()
                previewPendingByAlbum.clear()
                previewPresentedByAlbum.clear()
                previewSeenByAlbum.clear()
                confirmedEnrollPendingByAlbum.clear()
                outstandingPreviewAlbumIds.clear()
                seenLocalIds.clear()
                // The next reconcile then runs as if no baseline had been set for this account.
                baselineEstablished = false
                knownNonEventAlbumIds.clear()
                // Withdraws any preview already on screen, because it belongs to the previous
                // owner.
                _previewRequest.value = null
            }

            // Runs even when the stored owner matches, for example on relaunch with the same user,
            // where in-memory and stored state are kept.
            settingsStore.useAccount(account)

            // commit 同步落盘新账号归属标记。
            ownerPrefs.edit().putString("user_id", account).commit()

            // Set last, after the owner mark is committed, so an exception earlier in this block
            // leaves the next call retrying the bind.
            boundAccount = account
        }
    }

    companion object {
        private const val TAG = "FNAUTO"
    }

    // endregion

    suspend fun start() {
        // A null user id binds null: this stops the coordinator and resets state if the stored
        // owner is non-null.
        val account = authTokenStore.getUserId()
        bindAccount(account)
        // Checked after binding, because bindAccount may have stopped a running instance and
        // cleared started.
        if (started) {
            syncDateRules()
            return
        }
        // Set before any background work, so concurrent start() calls after this point only
        // re-sync rules.
        started = true

        syncDateRules()

        // Replaces the in-memory preview maps and the drain queue with the stored copies. Pruning,
        // recovery and reconcile then run in that order, so recovery sees the restored lists and
        // reconcile can end with a drain.
        scope.launch {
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

        // Each media change launches a full reconcile, which drains when its diff is applied.
        val (observer, observerThread) = registerImageObserver(
            context = context,
            probe = mediaStoreProbe,
        ) {
            scope.launch { reconcileLibraryChanges() }
        }
        mediaObserver = observer
        mediaObserverThread = observerThread
        // LifecycleRegistry accepts addObserver and removeObserver only on the main thread, so
        // start() and stop() must run there.
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        batchJob = scope.launch {
            // Because of collectLatest, a new batch event cancels an unfinished handleBatchEvent,
            // including a drain in progress.
            batchEventBus.events.collectLatest { handleBatchEvent(this@EventAlbumAutoCollectCoordinator, it) }
        }
        networkJob = scope.launch {
            launch { collectOnline(this@EventAlbumAutoCollectCoordinator) }
            launch { collectWifi(this@EventAlbumAutoCollectCoordinator) }
        }
    }

    // Tear down observers, lifecycle hook, and background jobs.
    fun stop() {
        // Does nothing when never started or already stopped.
        if (!started) return
        started = false
        mediaObserver?.let { context.contentResolver.unregisterContentObserver(it) }
        mediaObserver = null
        // quitSafely lets messages already due on the observer thread finish before the looper
        // exits.
        mediaObserverThread?.quitSafely()
        mediaObserverThread = null
        ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver)
        // Cancelling does not wait, and work already launched on scope, such as a reconcile or
        // drain, can still run to completion.
        batchJob?.cancel()
        networkJob?.cancel()
    }

    // Rule sync runs in its own launch, concurrently with the prune, reconcile and drain chain. An
    // applied reconcile drains by itself, so this path can drain twice in a row.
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
        // Returns at once; failures stay inside the supervisor scope.
        scope.launch { syncDateRulesNow() }
    }

    // The lambda runs once per remote rule under both locks. It returns whether applyRemote
    // changed local settings, and sync collects those answers into changed.
    suspend fun syncDateRulesNow() {
        val changed =
            dateRuleSync.sync { activeIds, rule, entry ->
                ruleMutationMutex.withLock {
                    mutex.withLock {
                        // When a rule changed, the album's queued ids and preview state are
                        // dropped and the drain snapshot is saved. Seen ids and confirmed-enroll
                        // ids are kept.
                        val changedRule = settingsStore.applyRemote(activeIds, rule, entry)
                        if (changedRule) {
                            pending.removeAlbum(rule.albumId)
                            clearPreviewStateLocked(rule.albumId)
                            persistDrainPendingLocked()
                        }
                        changedRule
                    }
                }
            }
        // Any changed rule re-seeds seen sets, drops disabled albums and drains through
        // noteEventAutoCollectSettingsChanged.
        if (changed.isNotEmpty()) {
            noteEventAutoCollectSettingsChanged()
        }
    }

    fun notePhotoLibraryAccessChanged() {
        noteAppActive()
    }

    fun noteEventAutoCollectSettingsChanged() {
        scope.launch {
            // The MediaStore read happens before mutex is taken, so the lock is not held during
            // the query.
            val fresh = withContext(Dispatchers.IO) { freshImageLocalIds(this@EventAlbumAutoCollectCoordinator) }
            mutex.withLock {
                val enabled = enabledAlbumIdsLocked()
                enabled.forEach { albumId ->
                    if (previewSeen(albumId).isEmpty()) {
                        previewSeenByAlbum[albumId] = fresh.toMutableSet()
                        previewStore.saveSeen(albumId, fresh)
                    }
                }
                // The keys are copied because the loop removes entries from the same map. Albums
                // no longer enabled lose their seen set, preview state, queue and confirmed-enroll
                // entries.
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
            // Runs after the lock is released, because drainNow takes mutex itself.
            drainNow()
        }
    }

    // Reads without mutex and falls back to the stored list when the album has no in-memory entry,
    // for example before start() has restored it.
    fun previewPendingLocalIds(albumId: String): List<String> =
        previewPendingByAlbum[albumId]?.toList()
            ?: previewStore.loadPending(albumId)

    // Returns how many selected ids the sync service accepted; 0 when there was nothing to act on
    // or nothing was selected.
    suspend fun confirmPreview(
        albumId: String,
        selectedIds: List<String>,
        unselectedIds: List<String>,
        deferredIds: List<String> = emptyList(),
    ): Int = ruleMutationMutex.withLock {
        confirmPreviewLocked(albumId, selectedIds, unselectedIds, deferredIds)
    }

    private suspend fun confirmPreviewLocked(
        albumId: String,
        selectedLocalImageIds: List<String>,
        unselectedLocalImageIds: List<String>,
        deferredLocalImageIds: List<String>,
    ): Int {
        // The lists are copied under mutex, and the lock is then released while enqueueing and
        // reading the database. The final update reconciles against whatever the list holds by
        // then.
        val previewSnapshot = mutex.withLock {
            val pending = previewPendingByAlbum[albumId]?.toList().orEmpty()
            val presented = previewPresentedByAlbum[albumId]?.toSet().orEmpty()
            pending to presented
        }
        val pending = previewSnapshot.first
        // An album with no pending preview ids ignores the answer entirely, leaving
        // outstandingPreviewAlbumIds unchanged.
        if (pending.isEmpty()) {
            return 0
        }

        // Only allow user actions for ids that were actually presented to the user.
        val presentedSet = previewSnapshot.second
        val pendingSet = pending.toSet()
        // Example: pending [a,b,c] and presented {a,b} give visible {a,b}, so selected [a,c]
        // becomes [a].
        val visibleSet = pendingSet.intersect(presentedSet)
        val selected = selectedLocalImageIds.filter { it in visibleSet }
        val unselected = unselectedLocalImageIds.filter { it in visibleSet }
        val deferred = deferredLocalImageIds.filter { it in visibleSet }
        // When no answer touches a visible id, nothing changes, including the outstanding status.
        if (selected.isEmpty() && unselected.isEmpty() && deferred.isEmpty()) {
            return 0
        }

        var enrolled = 0
        if (selected.isNotEmpty()) {
            enrolled = albumSyncService.get().enqueueLocalAdd(albumId, selected)
            // On a short enqueue, every selected id is kept for retry, not only the missing ones.
            // Example: 3 selected and 2 enqueued keeps all 3, and drainNow later retries them
            // directly.
            if (enrolled < selected.size) {
                mutex.withLock {
                    confirmedEnrollPendingByAlbum
                        .getOrPut(albumId) { mutableSetOf() }
                        .addAll(selected)
                }
            }
        }
        if (unselected.isNotEmpty()) {
            // Unselected ids are mapped to server fingerprints, and ids without a non-blank
            // fingerprint are not marked ignored.
            val fingerprints = withContext(Dispatchers.IO) {
                fingerprintSyncIds(unselected)
            }
            if (fingerprints.isNotEmpty()) {
                ignoreStore.mark(albumId, fingerprints)
            }
        }

        mutex.withLock {
            // Any answer ends this album's outstanding status, so a new preview can be built.
            outstandingPreviewAlbumIds.remove(albumId)
            val unselectedSet = unselected.toSet()
            val deferredSet = deferred.toSet()

            // Items not yet presented stay pending unless they were ignored.
            val notYetPresented = pending.filter { it !in presentedSet && it !in unselectedSet }

            // Deferred items keep their "already shown" status.
            val presentedStillPending = pending.filter { it in deferredSet && it !in unselectedSet }

            // Keeps ids appended after the snapshot, unshown ids not unselected, and deferred ids.
            // Example: snapshot [a,b,c,d], presented {a,b,c}, selected a, unselected b, deferred
            // c, with e appended since: remaining is [c,d,e] and presented becomes [c].
            val remaining = previewPendingByAlbum[albumId].orEmpty()
                .filter { it !in pendingSet || it in notYetPresented.toSet() || it in presentedStillPending.toSet() }
            if (remaining.isEmpty()) {
                // An empty result drops all preview state, including the stored copy.
                clearPreviewStateLocked(albumId)
            } else {
                previewPendingByAlbum[albumId] = remaining.toMutableList()
                previewStore.savePending(albumId, remaining)
                // Presented is replaced by the deferred ids only, so the unshown ids remaining
                // make the album eligible for the next preview.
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

    // Marks every pending id presented, including ids never shown. The album is offered again only
    // after new ids are appended.
    fun dismissPreview(albumId: String) {
        scope.launch {
            mutex.withLock {
                outstandingPreviewAlbumIds.remove(albumId)
                val pending = previewPendingByAlbum[albumId]?.toList().orEmpty()
                if (pending.isNotEmpty()) {
                    previewPresentedByAlbum[albumId] = pending.toMutableList()
                    previewStore.savePresented(albumId, pending)
                }
            }
        }
    }

    // A null id clears whatever request is set. A mismatched id is ignored, so a stale callback
    // cannot clear a newer request. outstandingPreviewAlbumIds is untouched, so building a new
    // preview still waits for a confirm or dismiss.
    fun clearPreviewRequest(requestId: String?) {
        val current = _previewRequest.value ?: return
        if (requestId != null && current.id != requestId) {
            return
        }
        _previewRequest.value = null
    }

    // A non-empty specificLocalIds skips the charging and foreground check and takes only those
    // ids from the queue.
    suspend fun drainNow(specificLocalIds: Set<String>? = null) {
        val charging = isCharging()
        val active = isAppActive()
        val isSpecific = !specificLocalIds.isNullOrEmpty()
        if (!isSpecific && !EventAlbumAutoCollectPolicy.shouldRunNow(charging, active)) {
            if (!pending.isEmpty) {
                android.util.Log.i(
                    "FNAUTO",
                    "drainNow: shouldRunNow=false charging=$charging active=$active",
                )
            }
            return
        }
        // Wi-Fi state is read once, so every album in this pass sees the same value.
        val wifi = networkMonitor.currentIsOnWifi()
        android.util.Log.i(
            "FNAUTO",
            "drainNow: begin specific=${specificLocalIds?.size ?: -1} wifi=$wifi",
        )
        val cellularOverride = TransferNetworkPolicy.cellularUploadOverride

        // Read before locking, because it awaits the auth and person stores.
        val meConfigured = isMeConfigured()
        // The whole per-album pass holds mutex, including its database reads and sync-service
        // calls.
        mutex.withLock {
            // 清理：已关闭自动采集的相册，drop 所有 preview/confirmedEnroll/drainAlbum 残留
            val enabled = enabledAlbumIdsLocked()
            val stale = previewPendingByAlbum.keys.toList()
            for (albumId in stale) {
                if (albumId in enabled) continue
                clearPreviewStateLocked(albumId)
                pending.removeAlbum(albumId)
                confirmedEnrollPendingByAlbum.remove(albumId)
                persistDrainPendingLocked()
            }

            for (albumId in enabled) {
                val settings = settingsStore.load(albumId) ?: continue
                if (!settings.isEnabled) continue
                val wifiOnly = settings.wifiOnly
                // shouldUpload decides a direct enqueue, and shouldProcess decides whether the
                // album is looked at at all. A preview album can be processed while uploads are
                // held back.
                val shouldUpload = EventAlbumAutoCollectPolicy.shouldUpload(wifiOnly, wifi, cellularOverride)
                val shouldProcess = EventAlbumAutoCollectPolicy.shouldProcess(
                    settings.previewBeforeCollect,
                    wifiOnly,
                    wifi,
                    cellularOverride,
                )
                // A skipped album keeps its queued ids untouched for a later drain.
                if (!shouldProcess) {
                    android.util.Log.i(
                        "FNAUTO",
                        "drainNow: album=$albumId wifiOnly+offline, defer",
                    )
                    continue
                }
                // 自愈：关闭预览（OFF）时，清理该相册可能遗留的预览 pending。
                if (!settings.previewBeforeCollect) {
                    val leftover = previewPendingByAlbum[albumId]
                    if (!leftover.isNullOrEmpty()) {
                        clearPreviewStateLocked(albumId)
                    }
                }
                // At most 20 ids per album come from the queue in one pass.
                val readyLocalIds = if (isSpecific) {
                    pending.takeSpecific(specificLocalIds.orEmpty(), albumId, 20)
                } else {
                    pending.takeReadyLocalIds(albumId, 20)
                }
                // Retries of confirmed ids are capped at 20 separately, so one pass can handle up
                // to 40 ids for an album, for example 20 queued plus 20 confirmed.
                val confirmed = confirmedEnrollPendingByAlbum[albumId].orEmpty().toSet()
                val confirmedLocalIds = if (isSpecific) {
                    confirmed.filter { it in specificLocalIds.orEmpty() }
                } else {
                    confirmed.toList()
                }.take(20)
                val localIds = (readyLocalIds + confirmedLocalIds).distinct()
                if (localIds.isEmpty()) continue
                // Ids that are not numeric cannot be looked up and simply do not resolve.
                val mediaIds = localIds.mapNotNull { it.toLongOrNull() }
                val entities = withContext(Dispatchers.IO) {
                    database.localAssetDao().getByMediaIdsSafe(mediaIds)
                }
                val entityByLocalId = entities.associateBy { it.mediaId.toString() }
                // Ids with no database row count as not yet indexed as well.
                val notYetIndexed = localIds.filter { entityByLocalId[it]?.indexedAt == null }
                if (notYetIndexed.isNotEmpty()) {
                    // Only ids taken from the queue go through revert; unindexed confirmed ids
                    // stay in confirmedEnrollPendingByAlbum.
                    pending.revert(notYetIndexed.filter { it in readyLocalIds }, albumId)
                }
                // Names are trimmed and blanks dropped; an empty list skips both face lookups.
                val personNames = settings.personNames
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                val personClusterIds = if (personNames.isEmpty()) {
                    emptyMap()
                } else {
                    withContext(Dispatchers.IO) { loadPersonClusterIdsByName(personNames) }
                }
                val clusterIdsByMediaId = if (personClusterIds.isEmpty()) {
                    emptyMap()
                } else {
                    withContext(Dispatchers.IO) {
                        database.photoFaceDao()
                            .clusterMediaLinksForMediaIdsSafe(mediaIds)
                            .groupBy({ it.mediaId }, { it.clusterId })
                            .mapValues { it.value.toSet() }
                    }
                }
                // Unindexed ids and assets that must not surface drop out here and never reach the
                // scanner.
                val ready = localIds.mapNotNull { localId ->
                    val entity = entityByLocalId[localId] ?: return@mapNotNull null
                    if (entity.indexedAt == null) return@mapNotNull null
                    if (!entity.shouldSurfaceAsNewPhoto()) return@mapNotNull null
                    val clusterIds = clusterIdsByMediaId[entity.mediaId].orEmpty()
                    entity.toIndexedInput(EventAlbumAutoCollectGate.matchingPersonCount(clusterIds, personClusterIds))
                }
                // The skip-only-me rule applies only when the setting is on and a me person
                // exists.
                val candidates = EventAlbumAutoCollectCandidateFactory.makeCandidates(
                    ready,
                    settings.skipOnlyMe && meConfigured,
                ) { it.matchingPersonCount }
                // The album's current members as fingerprints, which the scanner is given together
                // with the rejected and ignored fingerprints.
                val existing = existingFingerprintIds(albumId)
                val result = EventAlbumAutoCollectScanner.scan(
                    candidates,
                    existing,
                    settings,
                    meConfigured,
                    rejectionStore.fingerprintIds(albumId),
                    ignoreStore.fingerprintIds(albumId),
                )
                val addLocalIds = result.candidatesToAdd.map { it.localAssetId }.toSet()
                // Confirmed ids the scanner accepts are enqueued directly, without another
                // preview.
                val directEnroll = confirmedLocalIds.filter { it in addLocalIds }
                if (directEnroll.isNotEmpty()) {
                    val enqueued = albumSyncService.get().enqueueLocalAdd(albumId, directEnroll)
                    val identityLocalIds = withContext(Dispatchers.IO) {
                        database.localAssetDao()
                            .getFingerprintIndexByMediaIdsSafe(directEnroll.mapNotNull { it.toLongOrNull() })
                            .filter { !it.serverFingerprintId.isNullOrBlank() }
                            .map { it.mediaId.toString() }
                            .toSet()
                    }
                    // 已入队或均已有服务端指纹时，从 confirmedEnroll 中移除。
                    if (enqueued > 0 || directEnroll.all { it in identityLocalIds }) {
                        confirmedEnrollPendingByAlbum[albumId]?.let { set ->
                            set.removeAll(directEnroll.toSet())
                            if (set.isEmpty()) confirmedEnrollPendingByAlbum.remove(albumId)
                        }
                    }
                }
                // Confirmed ids are excluded so an id taken both from the queue and from the
                // confirmed set is not enqueued twice.
                val enqueueLocalIds = readyLocalIds.filter { it in addLocalIds && it !in confirmed }
                if (enqueueLocalIds.isNotEmpty()) {
                    if (!settings.previewBeforeCollect) {
                        if (shouldUpload) {
                            val enqueued = albumSyncService.get().enqueueLocalAdd(albumId, enqueueLocalIds)
                            // On a short enqueue, every id of this batch is queued again and
                            // saved. break then ends the loop over albums, so later albums and
                            // this album's remove step wait for the next drain.
                            if (enqueued < enqueueLocalIds.size) {
                                pending.enqueue(enqueueLocalIds, listOf(albumId))
                                persistDrainPendingLocked()
                                break
                            }
                        } else {
                            android.util.Log.i(
                                "FNAUTO",
                                "drainNow: album=$albumId wifiOnly defer enroll=${enqueueLocalIds.size}",
                            )
                            // Upload is held back while the album still counts as processed, so
                            // the ids are reverted and continue skips the remove step below.
                            pending.revert(enqueueLocalIds, albumId)
                            persistDrainPendingLocked()
                            continue
                        }
                    } else {
                        // With preview on, accepted ids go to the preview list whatever the upload
                        // policy says.
                        appendPreviewPending(albumId, enqueueLocalIds)
                        android.util.Log.i(
                            "FNAUTO",
                            "drainNow: album=$albumId previewPending+=${enqueueLocalIds.size}",
                        )
                    }
                }
                // Every processed queue id leaves the queue, including ids the scanner rejected.
                // Unindexed ids are excluded because they were reverted above.
                pending.remove(readyLocalIds.filter { it !in notYetIndexed }, albumId)
                persistDrainPendingLocked()
            }
        }
        // Runs after mutex is released, because it locks mutex itself.
        presentAggregatedPreviewIfNeeded()
    }

    /** 对比库与 fresh 集：只入队新增（发现尽量从简）。 */
    suspend fun reconcileLibraryChanges() {
        // The MediaStore read happens outside the lock.
        val freshIds = withContext(Dispatchers.IO) { mediaStoreProbe.allImageLocalIds() }
        var ready = false

        mutex.withLock {
            val enabled = enabledAlbumIdsLocked()
            // Seen sets are copied so the diff works on a stable snapshot.
            val previewSeenSnapshot = enabled.associateWith { previewSeen(it).toSet() }

            val result = EventAlbumAutoCollectReconcile.diff(
                fresh = freshIds,
                baselineEstablished = baselineEstablished,
                seenLocalIds = seenLocalIds,
                previewSeenByAlbum = previewSeenSnapshot,
                enabledAlbumIds = enabled,
                suppressedLocalIds = suppressedLocalIds
            )

            // An empty first scan changes nothing: ready stays false, so no drain follows.
            if (result.skippedEmptyBaseline) {
                Log.i("FNAUTO", "reconcile: skip first baseline empty fresh")
                return@withLock
            }

            baselineEstablished = result.baselineEstablished
            seenLocalIds.clear()
            // The seen set is replaced wholesale by the diff's result.
            seenLocalIds.addAll(result.seenLocalIds)

            result.previewSeenUpdates.forEach { (albumId, ids) ->
                previewSeenByAlbum[albumId] = ids.toMutableSet()
                previewStore.saveSeen(albumId, ids)
            }

            // Each album's newcomers are queued for that album alone.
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
        // Drains only when the diff was applied.
        if (ready) drainNow()
    }

    /** 已发现但尚未 present 的照片：重新入队。 */
    private suspend fun recoverNoticedUnpresented() {
        val now = System.currentTimeMillis()
        // The enabled set is read once; albums enabled later wait for the next recovery.
        val enabled = mutex.withLock { enabledAlbumIdsLocked() }
        for (albumId in enabled) {
            val seen: Set<String>
            val pendingSent: List<String>
            val presented: List<String>
            val pendingLocal: List<String>
            // The lists are copied under mutex, and the database read runs after the lock is
            // released.
            mutex.withLock {
                seen = previewSeen(albumId).toSet()
                pendingSent = previewPendingByAlbum[albumId].orEmpty().toList()
                presented = previewPresentedByAlbum[albumId].orEmpty().toList()
                pendingLocal = pending.pendingLocalIds(albumId)
            }
            // Albums with no seen ids have nothing to recover.
            if (seen.isEmpty()) continue
            val seenLongIds = seen.mapNotNull { it.toLongOrNull() }
            val takenMillisByLocalId = withContext(Dispatchers.IO) {
                // Ids that must not surface drop out of the taken-time map handed to the recovery
                // rule.
                database.localAssetDao().getByMediaIdsSafe(seenLongIds)
                    .filter { it.shouldSurfaceAsNewPhoto() }
                    .associate { it.mediaId.toString() to it.dateTakenMillis }
            }
            // Ids already queued or in the preview list are passed as pending, and presented ids
            // separately, so recovery can leave them out.
            val recovered = EventAlbumAutoCollectRecovery.recentNoticedUnpresented(
                noticedIds = seen,
                pendingIds = pendingSent + pendingLocal,
                presentedIds = presented,
                takenAtEpochMs = takenMillisByLocalId,
                nowEpochMs = now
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

    // Writes every album found in either the stored or the live snapshot, so an album emptied from
    // the queue is stored as an empty list. Example: stored {A,B} and live {A} saves B as empty.
    private fun persistDrainPendingLocked() {
        val snap = pending.snapshotIds()
        val albumIds = previewStore.loadAllDrainPending().keys + snap.keys
        for (albumId in albumIds) {
            previewStore.saveDrainPending(albumId, snap[albumId].orEmpty())
        }
    }

    /**
     * 根据相册列表缓存、待创建及待删除记录得出已知相册；停用已开启但不在其中的相册，
     * 并在当前预览的 cohort 涉及这些相册时取消预览。
     */
    private suspend fun pruneMissingAlbumsIfListReady() {
        // Without a signed-in, non-blank user, nothing is pruned.
        val userId = authTokenStore.getUserId() ?: return
        if (userId.isBlank()) return

        val hasListCache = albumListCacheStore.hasCache(userId)
        val remoteIds = albumListCacheStore.load(userId).map { it.id }.toSet()
        val pendingCreateIds = pendingCreateStore.allPendingCreates()
            .map { it.localAlbumId }.toSet()
        val blacklist = pendingDeleteStore.allPendingDeleteIds()
        // A null known-album set ends the pass without disabling anything.
        val valid = EventAlbumAutoCollectKnownAlbums.ids(
            hasListCache,
            remoteIds,
            pendingCreateIds,
            blacklist,
        ) ?: return

        // Returns the album ids that were disabled; with none, no preview is touched.
        val removed = memberDefaults.get().disableMissingEnabledAlbums(valid)
        if (removed.isEmpty()) return

        val removedSet = removed.toSet()
        val currentCohortIds = _previewRequest.value?.cohorts?.map { it.albumId } ?: emptyList()
        val cancelPreview = currentCohortIds.any { it in removedSet }

        if (cancelPreview) {
            // Clears every outstanding album, not only the removed ones, because the whole request
            // is withdrawn.
            mutex.withLock { outstandingPreviewAlbumIds.clear() }
            _previewRequest.value = null
        }

        Log.i("FNAUTO", "prune missing albums=${removed.size}")
    }

    // Builds one preview request covering every enabled album that still has unpresented pending items.
    private suspend fun presentAggregatedPreviewIfNeeded() {
        val candidates: List<String>
        // Both checks are made without mutex: while a preview is outstanding or published, no new
        // one is built.
        if (outstandingPreviewAlbumIds.isNotEmpty()) return
        if (_previewRequest.value != null) return
        mutex.withLock {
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
        // Titles come from the cached album list, with the detail snapshot as fallback.
        val albumTitles = albumListCacheStore.loadAll().associate { it.id to it.title }
        for (albumId in candidates) {
            // Copied under mutex, then resolved against the database with the lock released.
            val pending = mutex.withLock { previewPendingByAlbum[albumId].orEmpty().toList() }
            val assets = loadPreviewAssets(pending)
            // Pending is cut down to the ids that resolved, and to ids appended since the copy, and
            // saved, so the next round skips the rest. For example, 5 pending and 3 assets leaves
            // those 3. If nothing is left, all preview state for the album is dropped, including
            // the stored copy.
            if (assets.size != pending.size) {
                val resolved = assets.map(EventAlbumPreviewAsset::localAssetId).toSet()
                mutex.withLock {
                    val prunedPending = previewPendingByAlbum[albumId].orEmpty().filter { it in resolved || it !in pending }
                    if (prunedPending.isEmpty()) {
                        clearPreviewStateLocked(albumId)
                    } else {
                        previewPendingByAlbum[albumId] = prunedPending.toMutableList()
                        previewStore.savePending(albumId, prunedPending)
                    }
                }
            }
            // An album whose ids all failed to resolve adds no cohort.
            if (assets.isEmpty()) continue
            val title = EventAlbumAutoCollectPreviewNaming.title(
                listTitle = albumTitles[albumId],
                snapshotTitle = detailSnapshotStore.load(albumId)?.title,
            )
            cohorts += EventAlbumPreviewCohort(
                albumId = albumId,
                albumTitle = title,
                assets = assets,
            )
        }
        if (cohorts.isEmpty()) return
        // Each cohort's shown ids are marked presented, so the same items do not
        // start another preview.
        mutex.withLock {
            for (cohort in cohorts) {
                val shown = cohort.assets.map(EventAlbumPreviewAsset::localAssetId)
                // Presented becomes exactly the shown ids, replacing any earlier presented list.
                previewPresentedByAlbum[cohort.albumId] = shown.toMutableList()
                previewStore.savePresented(cohort.albumId, shown)
            }
            // Replaced as a whole with this request's albums, so confirm and dismiss later release
            // them one by one.
            outstandingPreviewAlbumIds.clear()
            outstandingPreviewAlbumIds += cohorts.map { it.albumId }
        }
        Log.i("FNAUTO", "preview: present albums=${candidates.size} cohorts=${cohorts.size}")
        // Published last, after presented and outstanding state is saved.
        _previewRequest.value = EventAlbumPreviewRequest(cohorts = cohorts)
    }

    // Called by drainNow with mutex held. Blank ids and ids already present are skipped, order is
    // kept, and the whole list is saved on every call.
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

    // Leaves the seen set, the drain queue and confirmed-enroll ids untouched.
    private fun clearPreviewStateLocked(albumId: String) {
        outstandingPreviewAlbumIds.remove(albumId)
        previewPendingByAlbum.remove(albumId)
        previewPresentedByAlbum.remove(albumId)
        previewStore.clear(albumId)
    }

    // Loads from the store on first use for an album and caches the mutable set. Callers that add
    // to it must save it themselves.
    private fun previewSeen(albumId: String): MutableSet<String> =
        previewSeenByAlbum.getOrPut(albumId) { previewStore.loadSeen(albumId).toMutableSet() }

    // An album counts as enabled when it has settings with isEnabled and is either not flagged
    // needsConfirmation or has been noted through noteNonEventAlbums.
    private fun enabledAlbumIdsLocked(): Set<String> = settingsStore.allAlbumIds()
        .mapNotNull { albumId ->
            val entry = settingsStore.entry(albumId) ?: return@mapNotNull null
            val settings = entry.settings ?: return@mapNotNull null
            if (!settings.isEnabled) return@mapNotNull null
            if (entry.needsConfirmation && !knownNonEventAlbumIds.contains(albumId)) return@mapNotNull null
            albumId
        }
        .toSet()

    /** Records albums known not to be event albums, so ones awaiting confirmation still count as enabled. */
    fun noteNonEventAlbums(ids: Set<String>) {
        // Ids are only ever added, apart from the clear in bindAccount; there is no call that
        // removes a single id.
        knownNonEventAlbumIds.addAll(ids)
    }

    // With no visible members, the database is not queried.
    private suspend fun existingFingerprintIds(albumId: String): Set<String> {
        val visible = membershipStore.visibleLocalIds(albumId)
        if (visible.isEmpty()) return emptySet()
        return fingerprintSyncIds(visible)
    }

    // Non-numeric ids and blank fingerprints are dropped, so the result can be smaller than the
    // input.
    private suspend fun fingerprintSyncIds(localIds: Collection<String>): Set<String> {
        val mediaIds = localIds.mapNotNull { it.toLongOrNull() }
        val entities = withContext(Dispatchers.IO) {
            database.localAssetDao().getByMediaIdsSafe(mediaIds)
        }
        return entities
            .mapNotNull { it.serverFingerprintId?.takeIf(String::isNotBlank) }
            .toSet()
    }

    // Keeps the order of localIds and drops ids with no row or that must not surface.
    private suspend fun loadPreviewAssets(localIds: List<String>): List<EventAlbumPreviewAsset> {
        val mediaIds = localIds.mapNotNull { it.toLongOrNull() }
        val entities = withContext(Dispatchers.IO) {
            database.localAssetDao().getByMediaIdsSafe(mediaIds)
        }
        val assetsByLocalId = entities.associateBy { it.mediaId.toString() }
        return localIds.mapNotNull { localId ->
            val asset = assetsByLocalId[localId] ?: return@mapNotNull null
            if (!asset.shouldSurfaceAsNewPhoto()) return@mapNotNull null
            EventAlbumPreviewAsset(
                localAssetId = localId,
                uri = asset.uri,
                contentKindRaw = asset.contentKindRaw,
                isScreenshot = asset.contentKindRaw == "screenCapture" &&
                    !asset.userMarkedAsPhoto,
                isVideo = asset.contentKindRaw == "video",
            )
        }
    }

    // A negative faceCount is clamped to 0, and a blank server fingerprint becomes null.
    private fun LocalAssetEntity.toIndexedInput(
        matchingPersonCount: Int = 0,
    ): EventAlbumAutoCollectCandidateFactory.IndexedAssetInput {
        return EventAlbumAutoCollectCandidateFactory.IndexedAssetInput(
            localId = mediaId.toString(),
            dateTakenMillis = dateTakenMillis,
            mediaKind = contentKindRaw,
            isScreenCapture = contentKindRaw == "screenCapture" && !userMarkedAsPhoto,
            faceCount = faceCount.coerceAtLeast(0),
            matchingPersonCount = matchingPersonCount,
            serverSyncId = serverFingerprintId?.takeIf(String::isNotBlank),
        )
    }

    // Only visible clusters whose effective display name exactly matches a requested name count.
    // Several clusters can share one name, so each name maps to a set of cluster ids.
    private suspend fun loadPersonClusterIdsByName(names: List<String>): Map<String, Set<String>> {
        val expected = names.toSet()
        return database.personClusterDao()
            .getVisible()
            .mapNotNull { cluster ->
                val name = PersonDisplayName.effective(cluster.displayName) ?: return@mapNotNull null
                if (name !in expected) {
                    null
                } else {
                    name to cluster.clusterId
                }
            }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, values) -> values.toSet() }
    }

    // Without a family, or with a blank me person, this is false.
    private suspend fun isMeConfigured(): Boolean {
        val familyId = authTokenStore.getFamily()?.id ?: return false
        return !mePersonStore.mePersonId(familyId).isNullOrBlank()
    }

    // True in both STARTED and RESUMED.
    private fun isAppActive(): Boolean {
        return  ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }

    private fun isCharging(): Boolean {
        // Reads the sticky battery broadcast; no receiver is actually registered.
        val intent: Intent = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED),
        ) ?: return false
        // A missing extra reads as -1, which counts as not charging.
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
    }
}

data class EventAlbumCollectResult(
    val candidatesCollected: Int,
    val draftStatus: String,
    val blocked: Boolean,
    val blockedReason: String? = null,
    val requiresDeviceReview: Boolean = false,
)

data class EventAlbumAutoCollectCandidate(
    val entityKey: String,
    val seedLocalId: String?,
    val representativeLocalId: String,
    val memberLocalIds: List<String>,
    val memberSyncIds: Set<String>,
    val mediaKind: String,
    val representativeAssetCount: Int,
    val groupScore: Double,
    val rankInSameDay: Int = 1,
)

data class EventAlbumAutoCollectIndexResult(
    val backlogAssets: Int,
    val recentAssets: Int,
    val indexedPeriods: Int,
    val materialized: Boolean,
)

data class EventAlbumAutoCollectDiagnostics(
    val minDraftAssets: Int,
    val maxCandidatesPerRun: Int,
    val forceIgnoreThresholds: Boolean,
    val candidateCount: Int,
    val stableLocalAssetCount: Int,
    val favoriteOnlyCount: Int,
    val screenshotCount: Int,
    val deviceReviewCount: Int,
    val indexedAssetUnitCount: Int,
    val indexedPeriodUnitCount: Int,
    val lastIndexedAtEpochSeconds: Int? = null,
)
