/*
 * Events describing changes to a shared album, each exposing the id of the album it concerns.
 */
package com.sysatra.core.datastore

import com.sysatra.core.model.SharingEndedReason

/** Shared-album lifecycle signals. */
sealed class AlbumLifecycleEvent {
    abstract val albumId: String

    data class SharingEnded(
        override val albumId: String,
        val reason: SharingEndedReason
    ) : AlbumLifecycleEvent()

    data class AlbumDeleted(override val albumId: String) : AlbumLifecycleEvent()
    data class PhotosChanged(override val albumId: String) : AlbumLifecycleEvent()
    data class ParticipantRemoved(override val albumId: String) : AlbumLifecycleEvent()
    /**
     * Names the album only by albumTitle, and albumId is fixed to an empty string, so consumers
     * filtering by id cannot single it out.
     */
    data class ContributorPermissionRevoked(val albumTitle: String) : AlbumLifecycleEvent() {
        override val albumId: String = ""
    }
}
