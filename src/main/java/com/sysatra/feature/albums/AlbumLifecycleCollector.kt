package com.sysatra.feature.albums

import com.sysatra.core.datastore.AlbumLifecycleEvent
import kotlinx.coroutines.flow.FlowCollector

internal class AlbumLifecycleCollector(
    private val model: AlbumsViewModel,
) : FlowCollector<AlbumLifecycleEvent> {
    override suspend fun emit(value: AlbumLifecycleEvent) {
        // Only PhotosChanged gets the narrower membership-only refresh, and every other event
        // forces a full one. A blank albumId becomes null targetAlbumIds, never an empty set.
        when (value) {
            is AlbumLifecycleEvent.SharingEnded -> model.refresh(AlbumsDerivedRefreshScope.Full)
            is AlbumLifecycleEvent.AlbumDeleted -> model.refresh(AlbumsDerivedRefreshScope.Full)
            is AlbumLifecycleEvent.PhotosChanged ->
                model.refresh(
                    scope = AlbumsDerivedRefreshScope.MembershipOnly,
                    targetAlbumIds = setOf(value.albumId).filter { it.isNotBlank() }.toSet().ifEmpty { null },
                )
            is AlbumLifecycleEvent.ParticipantRemoved -> model.refresh(AlbumsDerivedRefreshScope.Full)
            is AlbumLifecycleEvent.ContributorPermissionRevoked -> model.refresh(AlbumsDerivedRefreshScope.Full)
        }
    }
}
