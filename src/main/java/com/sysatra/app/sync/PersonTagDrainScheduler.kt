package com.sysatra.app.sync

import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.common.ForegroundWorkCoordinator
import com.sysatra.feature.common.ForegroundWorkKind
import com.sysatra.feature.shared.PersonTagOutbox
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Enqueues drains of the manual person-tag outbox ([PersonTagOutbox]) on the
 * foreground work coordinator.
 *
 * Not gated on the scene-grouping feature flag, unlike
 * [SceneTopologyDrainScheduler]. A drain only runs when the device is online
 * and both a non-blank family id and a non-blank access token are available.
 */
@Singleton
class PersonTagDrainScheduler @Inject constructor(
    private val personTagOutbox: PersonTagOutbox,
    private val foregroundWorkCoordinator: ForegroundWorkCoordinator,
    private val networkMonitor: NetworkMonitor,
    private val tokenStore: AuthTokenStore,
) {
    /**
     * Enqueues a drain of the queued person-tag mutations under
     * [ForegroundWorkKind.PersonTagDrain]. The enqueued work does nothing when
     * no family/token scope can be resolved.
     */
    fun scheduleDrain() {
        foregroundWorkCoordinator.enqueue(ForegroundWorkKind.PersonTagDrain, null) {
            // Scope is resolved when the work runs, not when it is enqueued, so connectivity or
            // sign-out changes in between are seen; returning from the lambda skips only this
            // drain.
            val pair = resolveScopeAndToken() ?: return@enqueue
            personTagOutbox.drain(pair.first, pair.second)
        }
    }

    /**
     * Reports whether a drain would currently have a family and token to work with.
     */
    internal suspend fun canSchedule(): Boolean = resolveScopeAndToken() != null

    // Returns (familyId, accessToken), or null when offline or either value is missing or blank.
    private suspend fun resolveScopeAndToken(): Pair<String, String>? {
        if (!networkMonitor.currentIsOnline()) return null
        // A blank family id counts as missing, the same as null.
        val familyId = tokenStore.getFamily()?.id?.takeIf { it.isNotBlank() } ?: return null
        val token = tokenStore.getAccessToken()?.takeIf { it.isNotBlank() } ?: return null
        // The pair order matters: drain takes the family id first, then the token.
        return familyId to token
    }
}
