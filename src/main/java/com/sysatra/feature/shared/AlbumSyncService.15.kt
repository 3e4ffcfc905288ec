package com.sysatra.feature.shared

import android.util.Log
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.model.AlbumMembershipSyncState
import com.sysatra.core.network.ApiException
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumSyncService @Inject constructor(
    private val membershipStore: AlbumMembershipLocalStore,
    private val shareImageDrain: AlbumShareImageDrain,
) {
    // Recovery path for a 422 on a flush of pending album adds: heals pending adds from the
    // server, keeps the adds pending when they cannot be recovered, otherwise re-registers the
    // fingerprints on the server and applies the enrolled adds.
    private suspend fun resolveSharedAddUnprocessable(
        albumId: String,
        viaAlbumContribute: Boolean,
        fingerprintIds: List<String>,
        pendingLocalIds: List<String>,
        fpByLocal: Map<String, String>,
        deferredLocalIds: Set<String>,
        error: ApiException,
    ): Boolean {
        val healed = healPendingAddsFromServer(albumId)
        val stillPending = membershipStore.pendingRecords(albumId).any { record ->
            record.parsedSyncState == AlbumMembershipSyncState.PendingAdd &&
                pendingLocalIds.contains(record.localAssetId)
        }
        // Healing counts only if none of this flush's local ids is still PendingAdd; a partial
        // heal falls through.
        if (healed > 0 && !stillPending) {
            runCatching { Log.i("AlbumSync", "flushAdds 422 healed album=$albumId count=$healed") }
            return true
        }

        val synced = membershipStore.shareImageSyncedLocalIds(albumId, pendingLocalIds)
        // Re-registration is tried only for a fingerprint-not-in-family error with at least one
        // synced share image.
        if (synced.isEmpty() || !error.isFingerprintNotInFamily) {
            runCatching {
                Log.i(
                    "AlbumSync",
                    "flushAdds 422 keep-pending album=$albumId fps=${fingerprintIds.size}" +
                        " notInFamily=${error.isFingerprintNotInFamily}",
                )
            }
            markFlushUnprocessable(albumId)
            return true
        }

        val skipped = shareImageDrain.ensureFamilyFingerprintAfterSkipPut(albumId, synced.toList())
        // Nothing was re-enrolled, so the flush is rescheduled rather than retried now.
        if (skipped <= 0) {
            scheduleAlbumFlush(albumId)
            return true
        }

        // The store's current fingerprint wins over the one captured before the flush.
        val fpByLocalAfterSkip = linkedMapOf<String, String?>()
        pendingLocalIds.forEach { localId ->
            val fp = membershipStore.fingerprintId(albumId, localId) ?: fpByLocal[localId]
            fpByLocalAfterSkip[localId] = fp
        }
        // Falls back to the caller's fingerprintIds when no non-blank fingerprint is known for any
        // pending add.
        val refreshedFingerprintIds = fpByLocalAfterSkip.values
            .filterNotNull()
            .filterNot(String::isBlank)
            .distinct()
            .ifEmpty { fingerprintIds }
        val retry = registerOnServerEach(albumId, refreshedFingerprintIds, viaAlbumContribute)
        // Map plus lets fpByLocal win on shared keys: a local id refreshed to "a" but originally
        // mapped to "b" reaches applyEnrolledAdds as "b".
        val registeredAfterSkip = fpByLocalAfterSkip
            .mapNotNull { (localId, fp) -> fp?.let { localId to it } }
            .toMap() + fpByLocal
        val safe = applyEnrolledAdds(
            albumId,
            retry,
            pendingLocalIds,
            registeredAfterSkip,
            deferredLocalIds,
            viaAlbumContribute,
            true,
        )
        if (!safe) markFlushUnprocessable(albumId)
        return true
    }
}
