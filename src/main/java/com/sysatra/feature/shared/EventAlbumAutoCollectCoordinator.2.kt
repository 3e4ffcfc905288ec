package com.sysatra.feature.shared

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
    private val networkMonitor: NetworkMonitor,
    private val batchEventBus: LibraryIndexBatchEventBus,
    private val mediaStoreProbe: EventAlbumMediaStoreProbe,
    private val albumSyncService: Lazy<AlbumSyncService>,
) {

    private var baselineEstablished = false
    private var batchJob: Job? = null
    private var boundAccount: String? = null
    private var mediaObserver: ContentObserver? = null
    private var mediaObserverThread: HandlerThread? = null
    private var networkJob: Job? = null
    private var started = false

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mutex = Mutex()

    private val ruleMutationMutex = Mutex()

    private val pending = EventAlbumAutoCollectPendingQueue()

    private val seenLocalIds = mutableSetOf<String>()

    /**
     * 经 [ignoreAppWrittenAsset] 登记的应用自身写入资产的 localId。
     */
    private val suppressedLocalIds = mutableSetOf<String>()

    /**
     * 各相册已见的 localId，经 previewStore 按相册持久化。
     */
    private val previewSeenByAlbum = mutableMapOf<String, MutableSet<String>>()
    private val previewPendingByAlbum = mutableMapOf<String, MutableList<String>>()
    private val previewPresentedByAlbum = mutableMapOf<String, MutableList<String>>()

    private val confirmedEnrollPendingByAlbum = mutableMapOf<String, MutableSet<String>>()

    private val outstandingPreviewAlbumIds = mutableSetOf<String>()

    /**
     * 单请求槽：当前待展示的 [EventAlbumPreviewRequest]，无则为 null。
     */
    private val _previewRequest = MutableStateFlow<EventAlbumPreviewRequest?>(null)
    val previewRequest: StateFlow<EventAlbumPreviewRequest?> = _previewRequest.asStateFlow()

    /**
     * 应用回到前台（onStart）时调用 [noteAppActive]。
     */
    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            noteAppActive()
        }
    }

    /**
     * This is a concurrent set, so it can be read without holding mutex. It is still cleared under
     * the mutex on account switch.
     */
    private val knownNonEventAlbumIds: ConcurrentHashMap.KeySetView<String, Boolean> =
        ConcurrentHashMap.newKeySet()

    // region lifecycle / wiring

    fun ignoreAppWrittenAsset(localId: String) {
        if (localId.isBlank()) return
        // Registration is asynchronous. The caller returns before the id is recorded, and blank
        // ids are dropped before launching.
        scope.launch {
            mutex.withLock {
                suppressedLocalIds.add(localId)
                seenLocalIds.add(localId)
                // 在每个开启的相册中把该资产记为已见，并移出待处理队列。
                for (albumId in enabledAlbumIdsLocked()) {
                    val seen = previewSeen(albumId)
                    // The seen set is persisted only when the id is new, which avoids a store
                    // write for ids already recorded.
                    if (seen.add(localId)) {
                        previewSeenByAlbum[albumId] = seen
                        previewStore.saveSeen(albumId, seen)
                    }
                    pending.remove(listOf(localId), albumId)
                    previewPendingByAlbum[albumId]?.removeAll { it == localId }
                }
            }
        }
    }

    /**
     * The early return reads boundAccount outside the mutex. The field is set only at the end of
     * the locked block, so a repeat call for the same account returns only once the earlier switch
     * has finished.
     */
    suspend fun bindAccount(account: String) {
        // 幂等：已绑定同一账号时直接返回。
        if (boundAccount == account) return

        // 先停止当前运行，再切换账号。
        stop()

        // 读取上次绑定的账号归属记录。
        val ownerPrefs = context.getSharedPreferences("sysatra_auto_collect_owner", Context.MODE_PRIVATE)
        // This is null on the first bind, which never equals the account, so a first bind always
        // runs the full reset below.
        val persistedUser = ownerPrefs.getString("user_id", null)

        // The reset runs under the same mutex as ignoreAppWrittenAsset. A queued suppression
        // therefore can't interleave with the clearing.
        mutex.withLock {
            // 账号切换或无归属记录时，清除此前待弹/已弹队列，不带入下一账号。
            if (persistedUser != account) {
                (previewStore.loadAllPending().keys + previewStore.loadAllPresented().keys +
                    previewStore.loadAllSeen().keys + previewStore.loadAllDrainPending().keys)
                    .forEach {
                        // Album ids from all four persisted maps are merged into one set, so each
                        // album is cleared once, even if it appears in several maps.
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
                baselineEstablished = false
                knownNonEventAlbumIds.clear()
                // This drops any request still held in the single slot, so a prompt from the
                // previous account is never shown after the switch.
                _previewRequest.value = null
            }

            // This runs on every bind, even when the persisted owner already matches and nothing
            // was cleared.
            settingsStore.useAccount(account)

            // commit 同步落盘新账号归属标记。
            ownerPrefs.edit().putString("user_id", account).commit()

            boundAccount = account
        }
    }

    companion object {
        private const val TAG = "FNAUTO"
    }
    // endregion

}
