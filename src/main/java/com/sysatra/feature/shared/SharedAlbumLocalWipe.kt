/*
 * Removes all local state for one shared album after the user loses access to it. It then adds a
 * message-center entry and broadcasts lifecycle events. Both public methods read the album title
 * first, run the same private cache purge, post a reason-specific message and event, and end with
 * a PhotosChanged event. The class holds only injected stores, and as a singleton it is shared by
 * every caller.
 */
package com.sysatra.feature.shared

import com.sysatra.core.datastore.AlbumContributeTargetStore
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumLifecycleEvent
import com.sysatra.core.datastore.AlbumLifecycleEventBus
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AlbumShareNotifyLocalStore
import com.sysatra.core.datastore.ContributorPermissionNoticeStore
import com.sysatra.core.datastore.InAppMessageStore
import com.sysatra.core.datastore.SharedAlbumSnapshotStore
import com.sysatra.core.model.SharingAccessError

import javax.inject.Inject
import javax.inject.Singleton

/**
 * 共享相册本地收口（与 [AlbumLifecycleEvent] 契约一致）：
 * 清理本地缓存 → 消息中心系统项 → 发总线。
 */
@Singleton
class SharedAlbumLocalWipe @Inject constructor(
    private val membershipStore: AlbumMembershipLocalStore,
    private val detailSnapshotStore: AlbumDetailSnapshotStore,
    private val sharedSnapshotStore: SharedAlbumSnapshotStore,
    private val contributeTargetStore: AlbumContributeTargetStore,
    private val contributorNoticeStore: ContributorPermissionNoticeStore,
    private val originalRequestStore: OriginalRequestStore,
    private val sharedAlbumRepository: SharedAlbumRepository,
    private val sharedUnseenStore: SharedAlbumUnseenStore,
    private val messageStore: InAppMessageStore,
    private val eventBus: AlbumLifecycleEventBus,
    private val shareNotifyStore: AlbumShareNotifyLocalStore,
    private val eventAutoCollectMemberDefaults: EventAlbumAutoCollectMemberDefaults,
) {
    /**
     * Handles access lost because sharing ended or the album was deleted, and picks the message
     * and event from the type of reason.
     */
    suspend fun purge(
        albumId: String,
        reason: SharingAccessError,
        fallbackAlbumTitle: String? = null,
    ) {
        // The title must be read before the purge, because purgeLocalCaches removes the detail
        // snapshot that holds it; the caller's fallback is used only when no snapshot title
        // exists.
        val title = detailSnapshotStore.lastTitle(albumId) ?: fallbackAlbumTitle
        purgeLocalCaches(albumId)
        when (reason) {
            is SharingAccessError.SharingEnded -> {
                // If neither source gives a title, no message is appended, but the SharingEnded
                // event is still emitted with the nested reason.
                title?.let { messageStore.appendSharingEnded(it, reason.reason) }
                eventBus.tryEmit(
                    AlbumLifecycleEvent.SharingEnded(albumId, reason.reason),
                )
            }
            SharingAccessError.AlbumDeleted -> {
                title?.let { messageStore.appendAlbumDeleted(it) }
                eventBus.tryEmit(AlbumLifecycleEvent.AlbumDeleted(albumId))
            }
        }
        // PhotosChanged always follows the reason-specific event, so photo views refresh after
        // they learn why access ended.
        eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(albumId))
    }

    /** 贡献者收到自己被移除 */
    suspend fun purgeParticipantRemoved(albumId: String, fallbackAlbumTitle: String? = null) {
        // Same title lookup as purge, done before the purge for the same reason.
        val title = detailSnapshotStore.lastTitle(albumId) ?: fallbackAlbumTitle
        purgeLocalCaches(albumId)
        title?.let { messageStore.appendParticipantRemoved(it) }
        eventBus.tryEmit(AlbumLifecycleEvent.ParticipantRemoved(albumId))
        eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(albumId))
    }

    /**
     * Clears every per-album store, including membership, snapshots, unseen marks and notice
     * flags.
     */
    private suspend fun purgeLocalCaches(albumId: String) {
        membershipStore.purgeOrphanContributorAlbum(albumId)
        detailSnapshotStore.remove(albumId)
        sharedSnapshotStore.deleteAll(albumId)
        contributeTargetStore.unmark(albumId)
        contributorNoticeStore.clear(albumId)
        sharedUnseenStore.purgeAlbum(albumId)
        // Pending original requests are cancelled both in the local request store and through the
        // repository, so neither keeps work for an album that is gone.
        originalRequestStore.cancelPendingForAlbum(albumId)
        sharedAlbumRepository.cancelPendingForAlbum(albumId)
        shareNotifyStore.disarmFamily(albumId)
        shareNotifyStore.disarmGroup(albumId)
        // Records that the user left, so auto-collect member defaults are not applied to this
        // album again.
        eventAutoCollectMemberDefaults.markLeft(albumId)
    }
}
