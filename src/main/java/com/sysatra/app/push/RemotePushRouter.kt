/*
 * Turns incoming push data payloads, keyed by their "event_type" entry, into local effects: in-app
 * messages appended to InAppMessageStore, album lifecycle events emitted on
 * AlbumLifecycleEventBus, local purges through SharedAlbumLocalWipe, and contributor markers in
 * two datastores. When the caller asks for navigation, an album deep link is offered to
 * PendingAlbumDeepLinkStore before the event branch runs, so the offer does not depend on the
 * fields that branch requires. Unknown event types do nothing beyond that possible offer. The
 * router keeps no mutable state of its own; all state lives in the injected stores.
 */
package com.sysatra.app.push

import com.sysatra.app.navigation.PendingAlbumDeepLinkStore
import com.sysatra.core.datastore.AlbumContributeTargetStore
import com.sysatra.core.datastore.AlbumLifecycleEvent
import com.sysatra.core.datastore.AlbumLifecycleEventBus
import com.sysatra.core.datastore.ContributorPermissionNoticeStore
import com.sysatra.core.datastore.InAppMessageStore
import com.sysatra.core.model.SharingAccessError
import com.sysatra.core.model.SharingEndedReason
import com.sysatra.feature.shared.SharedAlbumLocalWipe
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Held as a single instance, and apart from its injected collaborators it has no fields, so calls
 * share nothing but those stores.
 */
@Singleton
class RemotePushRouter
@Inject
constructor(
    private val messageStore: InAppMessageStore,
    private val localWipe: SharedAlbumLocalWipe,
    private val contributeTargetStore: AlbumContributeTargetStore,
    private val contributorNoticeStore: ContributorPermissionNoticeStore,
    private val eventBus: AlbumLifecycleEventBus,
    private val pendingAlbumDeepLinkStore: PendingAlbumDeepLinkStore,
) {
    // Returns with no effect when event_type is absent. Each branch checks its required fields and
    // returns silently when one is missing, so a payload without album_title appends no message
    // and emits no bus event. navigate defaults to false, so only callers passing true can queue a
    // deep link.
    suspend fun handleDataPayload(data: Map<String, String>, navigate: Boolean = false) {
        val eventType = data["event_type"] ?: return
        if (navigate) {
            // Done before the when, so a missing field below does not cancel it:
            // album.photos_added with an album id but no album_title still offers navigation,
            // although no message is appended.
            offerNavigationIfNeeded(eventType, data)
        }
        when (eventType) {
            "original_request.created" -> {
                // Request id, album id and title are all required here; the requester name and
                // photo count are passed as the parser returns them.
                val id = PushPayloadParser.requestId(data) ?: return
                val albumId = PushPayloadParser.albumId(data) ?: return
                val title = data["album_title"] ?: return
                messageStore.appendOriginalRequestPending(
                    requestId = id,
                    albumId = albumId,
                    albumTitle = title,
                    requesterName = PushPayloadParser.requesterName(data),
                    photoCount = PushPayloadParser.count(data),
                )
            }
            "original_request.approved" -> {
                val id = PushPayloadParser.requestId(data) ?: return
                val albumId = PushPayloadParser.albumId(data) ?: return
                val title = data["album_title"] ?: return
                messageStore.appendOriginalRequestApproved(
                    requestId = id,
                    albumId = albumId,
                    albumTitle = title,
                    photographerName = PushPayloadParser.photographerName(data),
                )
            }
            "original_request.rejected" -> {
                val id = PushPayloadParser.requestId(data) ?: return
                val albumId = PushPayloadParser.albumId(data) ?: return
                val title = data["album_title"] ?: return
                messageStore.appendOriginalRequestRejected(
                    requestId = id,
                    albumId = albumId,
                    albumTitle = title,
                    photographerName = PushPayloadParser.photographerName(data),
                )
            }
            "original_request.available",
            "original_request.unfulfillable",
            "original_request.revoked",
            "original_request.cancelled",
            "original_request.expired",
            "original_request.reminder",
            -> {
                // Unlike the created, approved and rejected branches, the album id is optional
                // here and is passed through as null when absent; only request id and title are
                // required.
                val id = PushPayloadParser.requestId(data) ?: return
                val title = data["album_title"] ?: return
                // Cancellations and reminders concern the requester; other statuses the photographer.
                val name =
                    when (eventType) {
                        "original_request.cancelled",
                        "original_request.reminder",
                        -> PushPayloadParser.requesterName(data)
                        else -> PushPayloadParser.photographerName(data)
                    }
                messageStore.appendOriginalRequestStatus(
                    requestId = id,
                    albumTitle = title,
                    eventType = eventType,
                    actorName = name,
                    albumId = PushPayloadParser.albumId(data),
                )
            }
            "album.photos_added" -> {
                val albumId = PushPayloadParser.albumId(data) ?: return
                val title = data["album_title"] ?: return
                messageStore.appendAlbumPhotosAdded(
                    albumId = albumId,
                    albumTitle = title,
                    count = PushPayloadParser.count(data),
                    actorName = PushPayloadParser.actorName(data),
                    mergeKey = data["merge_key"],
                )
                // Emitted only after the message has been appended; the return value of tryEmit is
                // ignored, and the call does not suspend.
                eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(albumId))
            }
            "album.photos_removed" -> {
                val albumId = PushPayloadParser.albumId(data) ?: return
                val title = data["album_title"] ?: return
                messageStore.appendAlbumPhotosRemoved(
                    albumId = albumId,
                    albumTitle = title,
                    count = PushPayloadParser.count(data),
                    actorName = PushPayloadParser.actorName(data),
                )
                eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(albumId))
            }
            "album.photos_contributed" -> {
                val albumId = PushPayloadParser.albumId(data) ?: return
                val title = data["album_title"] ?: return
                messageStore.appendSharedAlbumContribution(
                    albumId = albumId,
                    albumTitle = title,
                    contributorName = PushPayloadParser.contributorName(data),
                    count = PushPayloadParser.count(data),
                )
                eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(albumId))
            }
            "photo.reaction_added" -> {
                // No message and no early return: a missing album_id still emits an event,
                // carrying an empty id instead of aborting.
                eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(data["album_id"].orEmpty()))
            }
            "album.contributor_role_granted" -> {
                val albumId = PushPayloadParser.albumId(data) ?: return
                val title = data["album_title"] ?: return
                // A missing owner_name falls back to a fixed literal rather than ending the
                // branch, so only album id and title are required.
                val owner = data["owner_name"] ?: "好友"
                // Both markers are set for the album before the message is appended and the
                // refresh event emitted.
                contributeTargetStore.mark(albumId)
                contributorNoticeStore.markPending(albumId)
                messageStore.appendContributorRoleGranted(albumId, title, owner)
                eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(albumId))
            }
            "album.contributor_role_revoked" -> {
                // Only the title is read, so the bus event is keyed by title rather than by an
                // album id.
                val title = data["album_title"] ?: return
                messageStore.appendContributorRoleRevoked(title)
                eventBus.tryEmit(AlbumLifecycleEvent.ContributorPermissionRevoked(title))
            }
            "album.participant_removed" -> {
                // The purge branches read album_id straight from the map instead of through
                // PushPayloadParser and pass album_title as nullable, so the id is their only
                // required field.
                val albumId = data["album_id"] ?: return
                localWipe.purgeParticipantRemoved(albumId, data["album_title"])
            }
            "album.deleted" -> {
                val albumId = data["album_id"] ?: return
                localWipe.purge(albumId, SharingAccessError.AlbumDeleted, data["album_title"])
            }
            "album.sharing_ended" -> {
                val albumId = data["album_id"] ?: return
                // Any value other than "family", including a missing reason, maps to PRIVATE.
                val reason =
                    when (data["reason"]) {
                        "family" -> SharingEndedReason.FAMILY
                        else -> SharingEndedReason.PRIVATE
                    }
                localWipe.purge(
                    albumId,
                    SharingAccessError.SharingEnded(reason),
                    data["album_title"],
                )
            }
            "album.shared_to_group" -> {
                val albumId = PushPayloadParser.albumId(data) ?: return
                val title = data["album_title"] ?: return
                messageStore.appendAlbumSharedToGroup(
                    albumId = albumId,
                    albumTitle = title,
                    sharerName = PushPayloadParser.actorName(data),
                )
                eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(albumId))
            }
            "album.shared_to_family" -> {
                val albumId = PushPayloadParser.albumId(data) ?: return
                val title = data["album_title"] ?: return
                messageStore.appendAlbumSharedToFamily(
                    albumId = albumId,
                    albumTitle = title,
                    sharerName = PushPayloadParser.actorName(data),
                )
                eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(albumId))
            }
            "family.join_approved" -> {
                val name = data["family_name"] ?: "家庭"
                messageStore.appendFamilyJoinApproved(name)
                // No album id is read for this event, so the refresh event carries an empty one.
                eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(""))
            }
            "family.join_rejected" -> {
                // Like the approved case, a missing family_name falls back to a fixed literal;
                // this branch emits no bus event.
                val name = data["family_name"] ?: "家庭"
                messageStore.appendFamilyJoinRejected(name)
            }
        }
    }

    companion object {
        /**
         * Events for which a deep link may be offered. Photo removal, reactions, role revocation,
         * participant removal, deletion, sharing ended, cancellation and the family events are
         * absent, so they never queue navigation.
         */
        private val navigableAlbumEvents =
            setOf(
                "album.photos_added",
                "album.photos_contributed",
                "album.contributor_role_granted",
                "album.shared_to_group",
                "album.shared_to_family",
                "original_request.created",
                "original_request.reminder",
                "original_request.approved",
                "original_request.rejected",
                "original_request.available",
                "original_request.expired",
                "original_request.revoked",
                "original_request.unfulfillable",
            )
    }

    private fun offerNavigationIfNeeded(eventType: String, data: Map<String, String>) {
        if (eventType !in navigableAlbumEvents) return
        // Uses the same parser as the branches, so an event whose album id cannot be parsed offers
        // nothing.
        val albumId = PushPayloadParser.albumId(data) ?: return
        // Only original_request.created sets openOriginalInbox to true; original_request.approved,
        // for example, offers its album with the flag false.
        pendingAlbumDeepLinkStore.offer(
            albumId = albumId,
            openOriginalInbox = eventType == "original_request.created",
        )
    }
}
