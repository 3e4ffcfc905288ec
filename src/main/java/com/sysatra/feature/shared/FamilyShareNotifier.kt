package com.sysatra.feature.shared

import android.util.Log
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AlbumShareNotifyLocalStore
import com.sysatra.core.model.AlbumMembershipSyncState
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Fires Family share notifications when local membership, image, and
 * network state all justify it. Armed albums stay pending until enough share
 * images have synced or content has waited [notifyMaxWaitSeconds].
 */
@Singleton
class FamilyShareNotifier @Inject constructor(
    private val store: AlbumShareNotifyLocalStore,
    private val membershipStore: AlbumMembershipLocalStore,
    private val repository: SysaTraRepository,
    private val networkMonitor: NetworkMonitor,
) {
    suspend fun arm(albumId: String) {
        store.armFamily(albumId)
    }

    suspend fun disarm(albumId: String) {
        store.disarmFamily(albumId)
    }

    suspend fun evaluatePending() {
        // Offline skips the whole pass and leaves every album armed for a later call.
        if (!networkMonitor.currentIsOnline()) return
        val armed = store.familyArmedIds()
        if (armed.isEmpty()) return
        // Epoch seconds, the same unit as notifyMaxWaitSeconds and the stamped content time.
        val now = System.currentTimeMillis() / 1000.0
        for (id in armed) {
            val rows = membershipStore.rowsFor(id)
                .filter { it.parsedSyncState != AlbumMembershipSyncState.PendingRemove }
            val total = rows.size
            val synced = rows.count { it.isShareImageSynced }
            // Only an album with real content can gate at all. Stamp the
            // fallback lazily so an empty album never stamps it.
            val seenAt = if (total > 0) store.familyContentSeenAtOrStart(id, now) else null
            when (gateDecision(total, synced, seenAt, now)) {
                AlbumShareGateDecision.FIRE -> fireFamily(id, synced, total)
                AlbumShareGateDecision.WAIT -> Unit
            }
        }
    }

    private suspend fun fireFamily(albumId: String, synced: Int, total: Int) {
        try {
            val notified = repository.notifyFamilyShare(albumId)
            // Only a delivered notification is marked; the album is disarmed
            // either way.
            if (notified) store.markFamilyNotified(albumId)
            store.disarmFamily(albumId)
            notice("fired album=$albumId synced=$synced/$total notified=$notified")
        } catch (e: ApiException) {
            if (e.code == 403 || e.code == 404) {
                // Drop quietly so we don't retry it every cycle.
                store.disarmFamily(albumId)
                notice("drop album=$albumId http=${e.code}")
            } else {
                error("fire FAILED album=$albumId err=${e.message}") // Retry next cycle.
            }
        } catch (e: Exception) {
            error("fire FAILED album=$albumId err=${e.message}") // Keep armed; retry next cycle.
        }
    }

    private fun notice(message: String) {
        // runCatching keeps a logging failure from escaping into the firing or retry path.
        runCatching { Log.i(TAG, message) }
    }

    private fun error(message: String) {
        runCatching { Log.e(TAG, message) }
    }

    companion object {
        private const val TAG = "FamilyShareNotify"

        // Share images that must sync before firing, capped at the album size.
        const val firstScreenfulShareImageCount = 12

        // Once at least one share image has synced, fire after content has
        // waited this long.
        const val notifyMaxWaitSeconds: Double = 10 * 60.0

        fun gateDecision(
            total: Int,
            syncedCount: Int,
            contentSeenAt: Double?,
            now: Double,
        ): AlbumShareGateDecision {
            // An empty album, or one with no content time stamped, always waits, because the time
            // fallback has no start to measure from.
            if (total <= 0 || contentSeenAt == null) return AlbumShareGateDecision.WAIT
            // The target shrinks to the album size when smaller: 5 items gives 5, 30 items gives
            // 12.
            val primaryTarget = minOf(firstScreenfulShareImageCount, total)
            if (syncedCount >= primaryTarget) return AlbumShareGateDecision.FIRE
            // The time fallback needs at least one synced image, so an album with none synced
            // keeps waiting. Seen at 1000.0 and now 1600.0 gives 600 seconds, which meets the
            // limit.
            if (syncedCount >= 1 && now - contentSeenAt >= notifyMaxWaitSeconds) {
                return AlbumShareGateDecision.FIRE
            }
            return AlbumShareGateDecision.WAIT
        }
    }
}
