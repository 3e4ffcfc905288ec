/*
 * Changes an album's visibility in the local membership store and reacts to the change. If the
 * caller is the owner, it arms or disarms the family and group share notifiers. It resets or
 * requeues membership and share-image state when the album moves between private and shared. It
 * then hands network work (membership flush, share-image, video and live-motion drains, person
 * tags) to the foreground work coordinator, but only while the device reports being online. The
 * stored previous visibility must be read before the new one is written, because every
 * private/shared transition check compares the two.
 */
package com.sysatra.feature.shared

import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.model.AlbumMembershipSyncState
import com.sysatra.core.model.AlbumPoliciesDefaults
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.common.ForegroundWorkCoordinator
import com.sysatra.feature.common.ForegroundWorkKind
import com.sysatra.feature.common.ShareUploadProgressReporter
import dagger.Lazy
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Applies album visibility changes and enqueues the follow-up membership and share-image work.
 */
@Singleton
class AlbumVisibilityCoordinator @Inject constructor(
    private val membershipStore: AlbumMembershipLocalStore,
    private val albumSyncService: AlbumSyncService,
    private val shareImageDrain: AlbumShareImageDrain,
    private val shareVideoDrain: AlbumShareVideoDrain,
    private val liveMotionDrain: AlbumLiveMotionDrain,
    private val foregroundWorkCoordinator: ForegroundWorkCoordinator,
    private val networkMonitor: NetworkMonitor,
    private val familyShareNotifier: FamilyShareNotifier,
    private val groupShareNotifier: GroupShareNotifier,
    private val pinnedCoverPublish: AlbumPinnedCoverPublishService,
    private val shareUploadProgressReporter: ShareUploadProgressReporter,
    private val personTagOutbox: Lazy<PersonTagOutbox>,
) {
    /**
     * Persists [visibility] for the album.
     */
    suspend fun apply(albumId: String, visibility: String): List<String> =
        membershipStore.setAlbumVisibility(albumId, visibility)

    /**
     * Applies audience + enqueues membership/share image work.
     *
     * With [AlbumShareNotifyArm.NONE] the notifier arm is derived from [visibility].
     */
    suspend fun applyAndPushContent(
        albumId: String,
        visibility: String,
        familyId: String?,
        isOwner: Boolean,
        notifyArm: AlbumShareNotifyArm = AlbumShareNotifyArm.NONE,
    ) {
        // Read before apply() overwrites it; reading afterwards would make the previous and new
        // values match, so no transition would ever be detected.
        val previousVisibility = membershipStore.albumVisibility(albumId)
        // The local ids returned by the store are only used below, to reset share-synced state
        // when the album turns private.
        val affectedLocalIds = apply(albumId, visibility)
        if (isOwner) {
            // NONE means "not specified", so the arm comes from the visibility string; any other
            // arm the caller passes wins over the visibility.
            val armed = if (notifyArm == AlbumShareNotifyArm.NONE) {
                AlbumShareNotifyArm.fromVisibility(visibility)
            } else {
                notifyArm
            }
            if (armed.includesFamily) {
                familyShareNotifier.arm(albumId)
            } else {
                familyShareNotifier.disarm(albumId)
            }
            if (armed.includesCustomGroup) {
                groupShareNotifier.arm(albumId)
            } else {
                groupShareNotifier.disarm(albumId)
            }
        }
        // Private → shared: reset share-image state and requeue membership so the album is pushed again.
        val becameShareable =
            visibilityIsSharedWithOthers(visibility) &&
                !visibilityIsSharedWithOthers(previousVisibility.orEmpty())
        // A null previous visibility is compared as an empty string. Pruning runs before
        // requeueing, so only memberships that survive the prune are moved back to pending-add.
        if (becameShareable) {
            membershipStore.clearShareImageSynced(albumId)
            albumSyncService.pruneDeadMemberships(albumId)
            membershipStore.requeueSyncedAsPendingAdd(albumId)
            albumSyncService.settleNeverEnrollablePendingVideos(albumId)
            if (isOwner) {
                pinnedCoverPublish.enqueueIfNeeded(albumId)
            }
        }
        // Shared → private: drop share-synced state for the affected local ids and end the upload session.
        val becamePrivate =
            visibilityIsSharedWithOthers(previousVisibility.orEmpty()) &&
                !visibilityIsSharedWithOthers(visibility)
        // An empty affected-id list skips the store reset, but the upload session is still
        // cleared.
        if (becamePrivate) {
            if (affectedLocalIds.isNotEmpty()) {
                membershipStore.resetShareSyncedForUnsharedLocalIds(affectedLocalIds)
            }
            shareUploadProgressReporter.clearShareAlbumSession()
        }
        // A private target needs no network work, so nothing is enqueued after the local reset
        // above.
        if (!visibilityIsSharedWithOthers(visibility)) {
            return
        }
        // An album that stays shared is flushed only when the sync service reports outbound
        // membership work; a newly shared album is always flushed, as long as the device is
        // online.
        if (becameShareable) {
            enqueueMembershipFlush(albumId, familyId)
        } else if (albumSyncService.hasOutboundMembershipFlushWork(albumId)) {
            enqueueMembershipFlush(albumId, familyId)
        }
        // Person tags are only published on the private-to-shared transition, not on every
        // visibility update.
        if (!becameShareable) {
            return
        }
        // sharedWithFamily uses the caller's notifyArm, not the arm derived from visibility above.
        enqueuePersonTagsIfEligible(albumId, visibility, familyId, isOwner, sharedWithFamily = notifyArm.includesFamily)
    }

    /**
     * Applies the audience and, for an owner of a shared album, requeues membership and
     * share-image state before enqueuing a membership flush.
     */
    suspend fun grantAudienceAppeared(
        albumId: String,
        visibility: String,
        familyId: String?,
        isOwner: Boolean,
        notifyArm: AlbumShareNotifyArm = AlbumShareNotifyArm.NONE,
    ) {
        // For an owner of a shared album, the reset, requeue and flush below run even when the
        // album was already shared, which applyAndPushContent alone would skip.
        applyAndPushContent(albumId, visibility, familyId, isOwner, notifyArm)
        if (!isOwner || !visibilityIsSharedWithOthers(visibility)) {
            return
        }
        membershipStore.clearShareImageSynced(albumId)
        albumSyncService.pruneDeadMemberships(albumId)
        membershipStore.requeueSyncedAsPendingAdd(albumId)
        albumSyncService.settleNeverEnrollablePendingVideos(albumId)
        enqueueMembershipFlush(albumId, familyId)
        enqueuePersonTagsIfEligible(
            albumId,
            visibility,
            familyId,
            isOwner = true,
            sharedWithFamily = notifyArm.includesFamily,
        )
    }

    /**
     * Membership + shared-album image enqueue after a share session, when the album is still shared
     * and has at least one row that is not pending removal.
     */
    suspend fun enqueueContentAfterSharingSession(albumId: String, familyId: String?) {
        // A blank id or an offline device ends the call with nothing enqueued.
        if (albumId.isBlank() || !canEnqueueNetwork()) {
            return
        }
        val visibility = membershipStore.albumVisibility(albumId).orEmpty()
        if (!visibilityIsSharedWithOthers(visibility)) {
            return
        }
        val rows = membershipStore.rowsFor(albumId)
        // An album with no rows, or with only PendingRemove rows, enqueues nothing.
        val hasMembershipWork = rows.any { row ->
            row.parsedSyncState != AlbumMembershipSyncState.PendingRemove
        }
        if (hasMembershipWork) {
            enqueueMembershipAndShareImages(albumId, familyId)
        }
    }

    /** Manual retry: flushes the album, then enqueues a share-image drain. */
    suspend fun retryShareImageUpload(albumId: String, familyId: String?) {
        if (albumId.isBlank()) {
            return
        }
        // The flush is awaited inline and does not check connectivity; only the drain enqueue that
        // follows is skipped when offline.
        albumSyncService.flushAlbum(albumId, familyId)
        enqueueShareImageDrain(albumId, familyId)
    }

    /**
     * Drains share images for the album (contributor drain or family-row drain), then its
     * share videos and live-motion items.
     */
    internal suspend fun drainShareImagesForSharedAlbum(albumId: String, familyId: String?) {
        // Non-contributor albums go through the family drain, which takes a non-null id, so a null
        // familyId is passed as an empty string.
        if (shareImageDrain.isContributorAlbum(albumId)) {
            shareImageDrain.drainShareImagesForAlbum(albumId, familyId)
        } else {
            shareImageDrain.drainFamilyShareImagesForAlbum(albumId, familyId.orEmpty())
        }
        // Videos and live-motion items drain one after another, after the image drain has
        // returned.
        shareVideoDrain.drainShareVideosForAlbum(albumId, familyId)
        liveMotionDrain.drainLiveMotionForAlbum(albumId, familyId)
    }

    private fun enqueueMembershipAndShareImages(albumId: String, familyId: String?) {
        enqueueMembershipFlush(albumId, familyId)
        enqueueShareImageDrain(albumId, familyId)
    }

    private fun enqueueMembershipFlush(albumId: String, familyId: String?) {
        if (!canEnqueueNetwork()) return
        // Connectivity is checked only when the work is enqueued; the flush itself runs later,
        // inside the coordinator's job for this album id.
        foregroundWorkCoordinator.enqueue(ForegroundWorkKind.AlbumServerSync, albumId) {
            albumSyncService.flushAlbum(albumId, familyId)
        }
    }

    private fun enqueueShareImageDrain(albumId: String, familyId: String?) {
        if (!canEnqueueNetwork()) return
        foregroundWorkCoordinator.enqueue(ForegroundWorkKind.ShareImageDrain, albumId) {
            // The queued job runs the whole image, video and live-motion sequence of
            // drainShareImagesForSharedAlbum.
            drainShareImagesForSharedAlbum(albumId, familyId)
        }
    }

    /** Enqueues person tags for an owner when the visibility accepts them and a family id is present. */
    private suspend fun enqueuePersonTagsIfEligible(
        albumId: String,
        visibility: String,
        familyId: String?,
        isOwner: Boolean,
        sharedWithFamily: Boolean = false,
    ) {
        // All three checks must pass, otherwise nothing is enqueued; the outbox is created lazily,
        // so it is only built once a tag is actually enqueued.
        if (!isOwner) return
        if (!AlbumPoliciesDefaults.Visibility.acceptsClientPersonTagPublish(visibility, sharedWithFamily)) return
        if (familyId.isNullOrBlank()) return
        personTagOutbox.get().enqueue(albumId, familyId)
    }

    /**
     * Every network enqueue path in this class goes through this single online check.
     */
    private fun canEnqueueNetwork(): Boolean = networkMonitor.currentIsOnline()
}
