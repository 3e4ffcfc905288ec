/*
 * Recomputes the number of family join requests awaiting the current user and stores it in the
 * inbox count store. Each refresh resolves the family, checks management rights through
 * FamilyPendingJoinLogic, then counts the requests, writing zero when there is no family or no
 * right.
 */
package com.sysatra.feature.shared

import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.toSummary
import com.sysatra.core.network.SysaTraRepository
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class FamilyPendingJoinSync @Inject constructor(
    private val repository: SysaTraRepository,
    private val tokenStore: AuthTokenStore,
    private val inboxPendingCountStore: InboxPendingCountStore,
) {
    /**
     * Guards against overlapping refreshes: a concurrent call returns at once instead of waiting.
     */
    private val inFlight = AtomicBoolean(false)

    suspend fun refreshPendingCount() {
        val token = tokenStore.getAccessToken()
        if (token.isNullOrBlank()) {
            return
        }
        // Checked after the token test, so that early return never leaves the flag set.
        if (!inFlight.compareAndSet(false, true)) {
            return
        }
        try {
            // Prefer the freshly fetched family; fall back to the locally stored one.
            val family = runCatching { repository.fetchMyFamily()?.toSummary() }.getOrNull()
                ?.also { tokenStore.saveFamily(it) }
                ?: tokenStore.getFamily()
            if (family == null) {
                inboxPendingCountStore.setFamilyPendingJoinCount(0)
                return
            }
            val userId = tokenStore.getUserId()
            // A failed member fetch becomes an empty list and is judged by canManage like any
            // other.
            val members = runCatching { repository.listGroupMembers(family.id) }.getOrElse { emptyList() }
            if (!FamilyPendingJoinLogic.canManage(userId, family, members)) {
                inboxPendingCountStore.setFamilyPendingJoinCount(0)
                return
            }
            // A failed request fetch leaves the count as it was.
            val requests = runCatching { repository.listJoinRequests(family.id) }.getOrElse { return }
            inboxPendingCountStore.setFamilyPendingJoinCount(FamilyPendingJoinLogic.pendingCount(requests))
        } finally {
            // Runs on every early return and exception, releasing the guard.
            inFlight.set(false)
        }
    }
}
