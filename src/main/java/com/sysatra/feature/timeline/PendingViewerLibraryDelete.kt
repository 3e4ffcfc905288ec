/*
 * Starts a library delete for photos that were queued while the viewer was open, but only after
 * the viewer has closed. Every state holder it takes is passed straight to requestLibraryDelete,
 * which launches the request and manages the follow-up state. This function only checks the queue
 * and clears it. It does nothing until the queue holds ids and no photo is open, so it has to be
 * called again after the viewer closes.
 */
package com.sysatra.feature.timeline

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Starts a library delete queued from the viewer once the viewer has closed. */
internal suspend fun requestPendingViewerLibraryDelete(
    context: Context,
    viewModel: TimelineViewModel,
    libraryDeleteLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    uiState: State<TimelineUiState>,
    viewerPhotoId: State<Long?>,
    pendingViewerLibraryDeleteIds: MutableState<List<Long>?>,
    pendingViewerResumeAfterDeleteId: MutableState<Long?>,
    pendingViewerCancelResumeId: MutableState<Long?>,
    hasPendingViewerResumeAfterDelete: MutableState<Boolean>,
    showDuplicateCleanSheet: MutableState<Boolean>,
    screenshotDeletedPhotoIds: MutableState<List<Long>>,
    pendingLibraryDeleteNotice: MutableState<TimelineLibraryDeleteNotice?>,
    pendingLibraryDeleteIds: MutableState<List<Long>?>,
    pendingLibraryDeleteUris: MutableState<List<Uri>>,
    pendingLibraryDeleteKind: MutableState<PhotoLibraryDeleteRequests.Kind?>,
    pendingLibraryDeleteConsentMode: MutableState<PhotoLibraryDeleteRequests.ConsentMode?>,
    libraryDeleteBusy: MutableState<Boolean>,
) {
    // A null queue means nothing is pending, so the function returns at once.
    val pending = pendingViewerLibraryDeleteIds.value ?: return
    // While a photo is still open in the viewer, the queue is left untouched and the delete waits.
    if (viewerPhotoId.value != null) return
    // An empty queue returns without being cleared, so the state stays as an empty list.
    if (pending.isEmpty()) return
    // The queue is cleared before the request is made, so a later call does not send the same ids
    // again.
    pendingViewerLibraryDeleteIds.value = null
    // The request is tagged with the Viewer kind so the delete path can tell it apart from other
    // library deletes.
    requestLibraryDelete(
        context = context,
        viewModel = viewModel,
        libraryDeleteLauncher = libraryDeleteLauncher,
        uiState = uiState,
        pendingViewerResumeAfterDeleteId = pendingViewerResumeAfterDeleteId,
        pendingViewerCancelResumeId = pendingViewerCancelResumeId,
        hasPendingViewerResumeAfterDelete = hasPendingViewerResumeAfterDelete,
        showDuplicateCleanSheet = showDuplicateCleanSheet,
        screenshotDeletedPhotoIds = screenshotDeletedPhotoIds,
        pendingLibraryDeleteNotice = pendingLibraryDeleteNotice,
        pendingLibraryDeleteIds = pendingLibraryDeleteIds,
        pendingLibraryDeleteUris = pendingLibraryDeleteUris,
        pendingLibraryDeleteKind = pendingLibraryDeleteKind,
        pendingLibraryDeleteConsentMode = pendingLibraryDeleteConsentMode,
        libraryDeleteBusy = libraryDeleteBusy,
        photoIds = pending,
        kind = PhotoLibraryDeleteRequests.Kind.Viewer,
    )
}
