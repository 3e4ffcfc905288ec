package com.sysatra.feature.albums

import com.sysatra.core.datastore.AlbumLifecycleEvent
import kotlinx.coroutines.flow.FlowCollector

internal class LifecycleEventCollector(
    private val coordinator: WidgetFeedCoordinator,
) : FlowCollector<AlbumLifecycleEvent> {
    override suspend fun emit(event: AlbumLifecycleEvent) {
        // Only these four events reschedule the widget feed refresh; a revoked contributor
        // permission changes nothing here.
        when (event) {
            is AlbumLifecycleEvent.PhotosChanged,
            is AlbumLifecycleEvent.SharingEnded,
            is AlbumLifecycleEvent.AlbumDeleted,
            is AlbumLifecycleEvent.ParticipantRemoved,
                -> coordinator.scheduleRefresh()
            is AlbumLifecycleEvent.ContributorPermissionRevoked -> Unit
        }
    }
}
