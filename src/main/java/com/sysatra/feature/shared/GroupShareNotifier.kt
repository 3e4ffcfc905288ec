/*
 * Keeps a set of armed album ids and, on each evaluatePending pass while online, sends one group
 * share notification per armed album once the shared gate answers FIRE. arm and disarm only edit
 * the armed set in the store. evaluatePending counts each album's membership rows and their synced
 * share images, then passes those counts with a seen time to FamilyShareNotifier.gateDecision. A
 * successful send, a 403 or a 404 disarms the album; any other failure leaves it armed for the
 * next pass.
 */
package com.sysatra.feature.shared

import android.util.Log
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AlbumShareNotifyLocalStore
import com.sysatra.core.model.AlbumMembershipSyncState
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.core.network.SysaTraRepository
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Custom-group counterpart of [FamilyShareNotifier]: an armed album fires its group share
 * notification under the same gate ([FamilyShareNotifier.gateDecision]).
 */
@Singleton
class GroupShareNotifier @Inject constructor(
    private val store: AlbumShareNotifyLocalStore,
    private val membershipStore: AlbumMembershipLocalStore,
    private val repository: SysaTraRepository,
    private val networkMonitor: NetworkMonitor,
) {
    suspend fun arm(albumId: String) {
        store.armGroup(albumId)
    }

    suspend fun disarm(albumId: String) {
        store.disarmGroup(albumId)
    }

    suspend fun evaluatePending() {
        if (!networkMonitor.currentIsOnline()) return
        val armed = store.groupArmedIds()
        if (armed.isEmpty()) return
        // Seconds as a Double, so 1500 ms becomes 1.5; the same value goes to the store and to the
        // gate.
        val now = System.currentTimeMillis() / 1000.0
        for (id in armed) {
            val rows = membershipStore.rowsFor(id)
                .filter { it.parsedSyncState != AlbumMembershipSyncState.PendingRemove }
            val total = rows.size
            val synced = rows.count { it.isShareImageSynced }
            // The store is only asked for a seen time when the album has at least one row; with no
            // rows the gate gets null.
            val seenAt = if (total > 0) store.groupContentSeenAtOrStart(id, now) else null
            when (FamilyShareNotifier.gateDecision(total, synced, seenAt, now)) {
                AlbumShareGateDecision.FIRE -> fireGroup(id, synced, total)
                AlbumShareGateDecision.WAIT -> Unit
            }
        }
    }

    private suspend fun fireGroup(albumId: String, synced: Int, total: Int) {
        try {
            val notified = repository.notifyGroupShare(albumId)
            // Disarming after a successful call means one armed album produces one notification.
            store.disarmGroup(albumId)
            runCatching { Log.i(TAG, "fired album=$albumId synced=$synced/$total notified=$notified") }
        } catch (e: ApiException) {
            // 403/404 are dropped so they are not retried every cycle; others stay armed.
            if (e.code == 403 || e.code == 404) store.disarmGroup(albumId)
            runCatching { Log.e(TAG, "fire FAILED album=$albumId http=${e.code}") }
        } catch (e: Exception) {
            runCatching { Log.e(TAG, "fire FAILED album=$albumId err=${e.message}") }
        }
    }

    private companion object {
        const val TAG = "GroupShareNotify"
    }
}
