/*
 * Builds one album row of a lazy list for a given index. It looks up that album's cover, whether
 * it can be removed, whether it is being removed and its error, all by album id in the current UI
 * state. The shared expandedRemoveAlbumId marks the row whose remove confirmation is open. Tapping
 * remove, cancelling and confirming all write to it. Confirming either removes the membership
 * through the view model or, for the host album when a host callback is present, marks the album
 * removed, calls the host and dismisses.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.sysatra.core.model.AlbumDto

/**
 * Holds the shared list, state and callbacks, so one instance can serve every index; an index
 * beyond items throws.
 */
private class MembershipItemContent(
    private val items: List<AlbumDto>,
    private val canStartPending: Boolean,
    private val uiState: State<SinglePhotoAddToAlbumUiState>,
    private val viewModel: SinglePhotoAddToAlbumViewModel,
    private val hostMembership: SinglePhotoAddToAlbumHostMembership?,
    private val onRemoveFromHostAlbum: (() -> Unit)?,
    private val onDismiss: () -> Unit,
    private val expandedRemoveAlbumId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val rAlbum = items[index]
        val rState = uiState.value
        // A missing map entry falls back to a placeholder cover.
        val rCover = rState.coversByAlbumId[rAlbum.id] ?: AlbumCoverPresentation.Placeholder
        // A missing entry counts the same as false: the row cannot be removed.
        val rCanRemove = rState.canRemoveByAlbumId[rAlbum.id] == true
        val rExpanded = expandedRemoveAlbumId.value == rAlbum.id
        val rRemoving = rState.removingAlbumId == rAlbum.id
        // Only the row whose id equals rowErrorAlbumId shows the error; every other row gets null.
        val rError = rState.rowError.takeIf { rState.rowErrorAlbumId == rAlbum.id }
        // While a pending add cannot be started, this row's controls are disabled.
        val rPendingDisabled = !canStartPending
        val rOnOverflowRemoveTapped =
            {
                // Reads the current state at tap time, not the state from composition.
                if (SinglePhotoAlbumMembershipManagePolicy.shouldClearPendingAddOnRemoveExpand(uiState.value.addState is SinglePhotoAddState.PendingUndo)) {
                    viewModel.undoPending()
                }
                expandedRemoveAlbumId.value =
                    SinglePhotoAlbumMembershipManagePolicy.expandedAlbumIdAfterRemoveTap(
                        expandedRemoveAlbumId.value,
                        rAlbum.id,
                    )
                Unit
            }
        val rOnOverflowCollapse =
            {
                expandedRemoveAlbumId.value = null
                Unit
            }
        val rOnOverflowConfirmRemove =
            {
                expandedRemoveAlbumId.value = null
                val rHostId = hostMembership?.albumId
                val rRemoveHost = onRemoveFromHostAlbum
                if (rHostId == rAlbum.id && rRemoveHost != null) {
                    // The album is marked removed in the view model before the host callback runs
                    // and the sheet is dismissed.
                    viewModel.markMembershipRemoved(rAlbum.id)
                    rRemoveHost()
                    onDismiss()
                } else {
                    viewModel.removeMembership(rAlbum.id)
                }
                Unit
            }
        MembershipAlbumRow(
            album = rAlbum,
            coverPresentation = rCover,
            position = index,
            canRemove = rCanRemove,
            isConfirming = rExpanded,
            isRemoving = rRemoving,
            rowError = rError,
            controlsDisabled = rPendingDisabled,
            onRemoveClick = rOnOverflowRemoveTapped,
            onCancelRemove = rOnOverflowCollapse,
            onConfirmRemove = rOnOverflowConfirmRemove,
        )
    }
}
