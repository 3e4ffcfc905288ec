package com.sysatra.app.sync

import com.sysatra.core.common.SceneGroupingFeature
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.common.ForegroundWorkCoordinator
import com.sysatra.feature.common.ForegroundWorkKind
import com.sysatra.feature.timeline.SceneTopologyOutbox
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Enqueues drains of the [SceneTopologyOutbox] on the foreground work
 * coordinator, gated on the scene-grouping feature flag.
 */
@Singleton
class SceneTopologyDrainScheduler @Inject constructor(
    private val sceneTopologyOutbox: SceneTopologyOutbox,
    private val foregroundWorkCoordinator: ForegroundWorkCoordinator,
    private val networkMonitor: NetworkMonitor,
    private val tokenStore: AuthTokenStore,
) {
    /**
     * Enqueues a drain of the queued scene-topology mutations under
     * [ForegroundWorkKind.SceneTopologyDrain]. Nothing is enqueued while the
     * feature is disabled, and the enqueued work does nothing unless
     * [canSchedule] holds when it runs.
     */
    fun scheduleDrain() {
        // This early check avoids enqueuing any work at all while the flag is off.
        if (!SceneGroupingFeature.isEnabled()) return
        foregroundWorkCoordinator.enqueue(ForegroundWorkKind.SceneTopologyDrain, null) {
            // This is evaluated again at run time, so the flag, connectivity and token are
            // rechecked after any delay in the queue.
            if (!canSchedule()) return@enqueue
            sceneTopologyOutbox.drain()
        }
    }

    /**
     * Reports whether a drain could run now: the feature is enabled, the device
     * is online and a non-blank access token is stored.
     */
    internal suspend fun canSchedule(): Boolean {
        if (!SceneGroupingFeature.isEnabled()) return false
        if (!networkMonitor.currentIsOnline()) return false
        // Only the token's presence is required here; no family id is resolved, and drain receives
        // no credentials.
        val token = tokenStore.getAccessToken()
        if (token.isNullOrBlank()) return false
        return true
    }
}
