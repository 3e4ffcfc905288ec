package com.sysatra.feature.shared

import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.network.NetworkMonitor
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class AlbumSyncService
    @Inject
    constructor(
        private val membershipStore: AlbumMembershipLocalStore,
        private val fingerprintSync: AlbumFlushFingerprintSync,
        private val networkMonitor: NetworkMonitor,
    ) {
        /**
         * Cleans up persisted memberships of [albumId] whose local asset ids are no longer alive.
         * Albums shared with others or contributed to get their dead and unidentified synced
         * memberships pruned; other albums get their dead local ids rebound instead.
         *
         * @return the number of memberships affected, or 0 for a blank [albumId].
         */
        suspend fun pruneDeadMemberships(albumId: String): Int {
            if (albumId.isBlank()) return 0
            val (contributorSyncedIds, contributorShaByLocalId) =
                fingerprintSync.rebindInputsForAlbum(albumId)
            // The same merged set of alive local ids and contributor-synced ids is passed to
            // whichever branch runs, so both sources count when deciding which memberships are
            // dead.
            val mergedSyncedIds = fingerprintSync.aliveLocalAssetIds() + contributorSyncedIds
            // Either condition alone is enough to prune instead of rebind.
            val isFamilyLinked = albumIsSharedWithOthers(albumId)
                || isContributorAlbum(albumId)
            if (isFamilyLinked) {
                val pruned = membershipStore.pruneDeadLocalMemberships(
                    albumId,
                    mergedSyncedIds,
                    contributorShaByLocalId,
                )
                val unresolvedPruned = membershipStore.pruneUnidentifiedSyncedMemberships(
                    albumId,
                )
                // Sum of two separate passes. The unidentified-synced pass is keyed only on the
                // album, not on the merged ids.
                return pruned + unresolvedPruned
            }
            return membershipStore.rebindDeadLocalIds(
                albumId,
                mergedSyncedIds,
                contributorShaByLocalId,
            )
        }

        /**
         * Flushes [albumId] on the IO dispatcher.
         *
         * @param viaAlbumContribute passed through to the IO flush.
         * @return false when content identity is not ready for a flush or the device is offline,
         * otherwise the result of the IO flush.
         */
        suspend fun flushAlbum(
            albumId: String,
            familyId: String? = null,
            viaAlbumContribute: Boolean = false,
        ): Boolean {
            // Checked before connectivity. Either failure returns false without flushing.
            if (!contentIdentityReadyForFlush()) return false
            // Skip the flush while offline.
            if (!networkMonitor.currentIsOnline()) {
                return false
            }
            // The caller suspends until the IO flush finishes and gets its result.
            return withContext(Dispatchers.IO) {
                flushAlbumOnIo(albumId, familyId, viaAlbumContribute)
            }
        }

    }
