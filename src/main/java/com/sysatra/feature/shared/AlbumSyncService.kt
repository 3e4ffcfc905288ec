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
    private val flushInFlight = ConcurrentHashMap.newKeySet<String>()

    /** Album id to the epoch millis until which its flush is held back. */
    private val flushUnprocessableUntilMs = ConcurrentHashMap<String, Long>()

    suspend fun flushAllPending() {
        // A failed content identity migration skips the whole flush, including deletes and drains.
        // Nothing is marked done, so the next call tries the migration again.
        if (!contentIdentityReadyForFlush()) return
        val cb = resolveCacheBucket() ?: return
        if (!canFlush()) return
        // Deletes run first, then creates, then each pending album, then the drains. All of them
        // get the same cache bucket.
        flushPendingDeletes(cb)
        flushPendingCreates(cb)
        for (id in membershipStore.pendingAlbumIds()) {
            flushAlbum(id, cb)
        }
        shareImageDrain.drainAllContributorAlbumShareImages(cb)
        shareVideoDrain.drainAllShareVideos(cb)
        liveMotionDrain.drainAllLiveMotion(cb)
    }

    // Checks only canFlush. It does not run the content identity migration or resolve a cache
    // bucket, so scheduling can still be followed by a flush that returns early.
    suspend fun canScheduleFlush(): Boolean = canFlush()

    private suspend fun contentIdentityReadyForFlush(): Boolean {
        val userId = tokenStore.getUserId()?.trim().orEmpty()
        // A null or whitespace-only user id needs no migration, so the flush goes on.
        if (userId.isEmpty()) return true
        return try {
            contentIdentityNamespaceMigration.runIfNeeded(userId)
            true
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so that coroutine cancellation propagates instead
            // of being logged and reported as a skipped flush.
            throw e
        } catch (e: Exception) {
            logContentIdentityFlushSkipped(e)
            false
        }
    }

    private fun logContentIdentityFlushSkipped(error: Exception) {
        // A failure while logging is swallowed, so the caller still returns false and never throws
        // from this path.
        try {
            Log.w(TAG, "content identity invalidation failed; skip flush", error)
        } catch (e: RuntimeException) {
        }
    }

    private companion object {
        const val FLUSH_UNPROCESSABLE_COOLDOWN_MS = 30000L
        const val TAG = "AlbumSync"
        val TERMINAL_ACCESS_CODES = setOf(403, 404, 422)
    }
}
