/*
 * Turns album lifecycle events into state changes on the detail view model. A contributor
 * permission revocation clears contributor state. A photos change either redraws the grid from
 * local membership data or reloads it, chosen by the load policy from the album's visibility and
 * its pending outbound adds. The collector reads and writes the view model's internal fields
 * directly, so each decision uses their values at the moment the event arrives.
 */
package com.sysatra.feature.albums

import com.sysatra.core.datastore.AlbumLifecycleEvent
import kotlinx.coroutines.flow.FlowCollector

class LifecycleEventCollector(private val viewModel: AlbumDetailViewModel) : FlowCollector<AlbumLifecycleEvent> {
    override suspend fun emit(event: AlbumLifecycleEvent) {
        when (event) {
            is AlbumLifecycleEvent.ContributorPermissionRevoked -> {
                // Only clear if this revocation is for the currently open album
                val currentAlbumTitle = viewModel._uiState.value.album?.title
                // A null title, as before the album has loaded, also clears, so an early
                // revocation is not skipped.
                if (currentAlbumTitle == null || currentAlbumTitle == event.albumTitle) {
                    viewModel.clearContributorState()
                }
                return
            }
            is AlbumLifecycleEvent.PhotosChanged -> {
                // Ignore changes the load policy says need no reload for this album.
                if (!AlbumDetailLoadPolicy.shouldReloadOnPhotosChanged(
                        eventAlbumId = event.albumId,
                        detailAlbumId = viewModel.albumId,
                        suppressReload = viewModel.suppressPhotosChangedReload
                    )
                ) {
                    return
                }
                // Even when the policy allows a reload, nothing happens unless the event names
                // this album.
                if (event.albumId == viewModel.albumId) {
                    // Keep pending local adds visible in the grid overlay.
                    val pendingAdds = viewModel.membershipStore.pendingAddLocalIds(viewModel.albumId)
                    viewModel.sessionGridOverlayLocalIds.addAll(pendingAdds)
                    // Visibility comes first from the live UI state, then from the saved detail
                    // snapshot, and falls back to "private" when neither has it.
                    val visibility = viewModel._uiState.value.album?.visibility
                        ?: viewModel.detailSnapshotStore.load(viewModel.albumId)?.visibility ?: "private"
                    val needsSync = AlbumDetailLoadPolicy.needsServerSync(visibility, viewModel.cachedViaAlbumAccess)
                    val outboundIds = viewModel.albumSyncService.outboundPendingAddLocalIds(viewModel.albumId)
                    // The optimistic grid is used when the policy asks for it, or when outbound
                    // local adds mean a network reload should wait; otherwise the album reloads.
                    if (
                        AlbumDetailLoadPolicy.shouldApplyOptimisticGridAfterPhotosChanged(needsSync) ||
                        AlbumDetailPendingExtrasMerger.shouldDeferNetworkReloadForPendingLocalAdds(
                            needsSync,
                            outboundIds
                        )
                    ) {
                        viewModel.applyOptimisticMembershipGrid()
                    } else {
                        // Cache mode is requested only when photos are already on screen; an empty
                        // grid gets a load with cacheMode false.
                        val hasRemoteData = viewModel._uiState.value.allPhotos.isNotEmpty()
                        viewModel.load(cacheMode = hasRemoteData)
                    }
                }
            }
            // Deletion, removal and sharing end are handled by the album list, not this screen.
            else -> Unit
        }
    }
}
