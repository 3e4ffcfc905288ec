/*
 * Composes the album detail screen from one AlbumDetailViewModel and layers overlays on top of it,
 * each shown only while its flag or local state is set. The collected UI state feeds a remembered
 * list of timeline photos that the full-screen viewer displays. The viewer's callbacks go back
 * into the same view model, into handoff objects for nearby search and timeline jumps, or into two
 * local states that open the remove confirmation and the add-to-album sheet. Viewer media ids map
 * back to fingerprints through resolveAlbumDetailFingerprintId. It returns the fingerprint of the
 * first photo whose media id matches, or whose fingerprint hash code widened to Long matches, and
 * null when none does.
 */
package com.sysatra.app.navigation

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.app.R
import com.sysatra.core.model.AlbumRoleResolver
import com.sysatra.core.model.showsContributorNamesToViewer
import com.sysatra.feature.albums.AlbumDetailPhotoItem
import com.sysatra.feature.albums.AlbumDetailScreen
import com.sysatra.feature.albums.AlbumDetailViewModel
import com.sysatra.feature.albums.albumsToastText
import com.sysatra.feature.albums.SinglePhotoAddToAlbumSheet
import com.sysatra.feature.shared.RequestOriginalBottomSheet
import com.sysatra.feature.timeline.AlbumPhotoViewerCallbacks
import com.sysatra.feature.timeline.AlbumPhotoViewerMapper
import com.sysatra.feature.timeline.PhotoViewerContext
import com.sysatra.feature.timeline.TimelinePhotoJumpHandoff
import com.sysatra.feature.timeline.TimelinePhotoJumpPolicy
import com.sysatra.feature.timeline.TimelinePhotoViewerCallbacks
import com.sysatra.feature.timeline.TimelinePhotoViewerScreen
import com.sysatra.feature.timeline.TimelineSearchNearbyHandoff

/**
 * Album detail screen plus four overlays, each driven by state: the photo viewer, the
 * request-original sheet, the remove confirmation and the add-to-album sheet.
 */
@Composable
fun AlbumDetailRoute(
    onNavigateBack: () -> Unit,
    onShareAlbum: () -> Unit = {},
    onAddPhotos: () -> Unit = {},
    onSelectPhotos: (List<Long>) -> Unit = {},
    onNearbySearch: () -> Unit = {},
    onJumpToTimeline: () -> Unit = {},
    onOriginalRequests: () -> Unit = {},
    modifier: Modifier = Modifier,
    model: AlbumDetailViewModel = hiltViewModel(),
) {
    // State is collected with lifecycle awareness, so collection pauses while the host lifecycle
    // is below started, and every emitted state recomposes the route and all its overlays.
    val state by model.uiState.collectAsStateWithLifecycle()
    // The viewer works on viewerPhotos when the view model supplies them and falls back to the
    // album's photos when viewerPhotos is null; this same list also feeds the uploaded-by lookup
    // and media id resolution, so all three agree on which photos exist.
    val viewerSourcePhotos = remember(state.viewerPhotos, state.photos) {
        state.viewerPhotos ?: state.photos
    }
    val contributorNames = remember(state.contributorDisplayNamesByUserId) {
        state.contributorDisplayNamesByUserId
    }
    // Read on every recomposition rather than remembered; it is one of the keys below, so flipping
    // it remaps the timeline photos.
    val showsContributorNamesToViewer = state.album.showsContributorNamesToViewer()
    // Mapping reruns only when one of these five keys changes, so an unrelated state change such
    // as a new toast reuses the same list; every value the mapper reads is among the keys, so the
    // list never lags behind its inputs.
    val timelinePhotos = remember(
        viewerSourcePhotos,
        contributorNames,
        state.currentUserId,
        state.album?.visibility,
        showsContributorNamesToViewer,
    ) {
        AlbumPhotoViewerMapper.toTimelinePhotos(
            items = viewerSourcePhotos,
            contributorNamesByUserId = contributorNames,
            currentUserId = state.currentUserId,
            albumVisibility = state.album?.visibility,
            showContributorNames = showsContributorNamesToViewer,
        )
    }
    // Holds the fingerprint waiting for confirmation; null means no dialog. Only onRemoveFromAlbum
    // goes through this, while onRemoveFromAlbumConfirmed removes at once.
    var pendingRemoval by remember { mutableStateOf<String?>(null) }
    // Holds the photo id and fingerprint handed over by the viewer's onAddToAlbum; null keeps the
    // add-to-album sheet hidden, and the sheet's onDismiss resets it. Because plain remember holds
    // it, it is lost on configuration change, as pendingRemoval is.
    var addToAlbumPhoto by remember { mutableStateOf<Pair<Long, String>?>(null) }

    // Composed unconditionally and first; the overlays below are added after it only when their
    // state asks for them, so the screen stays in place underneath.
    AlbumDetailScreen(
        onNavigateBack = onNavigateBack,
        onShareAlbum = onShareAlbum,
        onAddPhotos = onAddPhotos,
        onSelectPhotos = onSelectPhotos,
        onOriginalRequests = onOriginalRequests,
        modifier = modifier.fillMaxSize(),
        model = model,
    )

    if (state.showPhotoViewer) {
        // Setting usePlatformDefaultWidth to false lets the viewer fill the window width instead
        // of being held to the platform's default dialog width.
        Dialog(
            onDismissRequest = model::dismissViewer,
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
        ) {
            // hostUploadedByForFingerprint returns null both for an unknown fingerprint and for a
            // blank contributor id. Back, dialog dismiss and the nearby and jump actions all close
            // the viewer through dismissViewer.
            TimelinePhotoViewerScreen(
                photos = timelinePhotos,
                initialPhotoId = state.viewerInitialPhotoId,
                photoViewerContext = PhotoViewerContext.Album,
                albumId = state.album?.id,
                callbacks = AlbumPhotoViewerCallbacks(
                    onRemoveFromAlbum = { fingerprint ->
                        pendingRemoval = fingerprint
                    },
                    onRemoveFromAlbumConfirmed = { fingerprint ->
                        model.removePhotoByFingerprint(fingerprint) { model.dismissViewer() }
                    },
                    onSetAlbumCover = { fingerprint ->
                        model.setAlbumCover(fingerprint)
                    },
                    onAddToPrintQueue = { fingerprint ->
                        model.addToPrintQueueByFingerprint(fingerprint)
                    },
                    onOpenNearby = { lat, lng ->
                        TimelineSearchNearbyHandoff.request(lat, lng)
                        model.dismissViewer()
                        onNearbySearch()
                    },
                    canRemoveFromAlbum = model::canRemovePhotoFromAlbum,
                    canSetAlbumCover = state.canSetAlbumCover,
                    canAddToAlbum = model::canAddPhotoToOtherAlbum,
                    hostCanModerate = AlbumRoleResolver.canModerateAlbum(state.album),
                    hostCanContribute = state.canContribute,
                    hostUploadedByForFingerprint = { fingerprint ->
                        viewerSourcePhotos
                            .firstOrNull { it.fingerprintId == fingerprint }
                            ?.contributorId
                            ?.takeIf { it.isNotBlank() }
                    },
                    hostAlbum = state.album,
                    canRequestOriginal = model::canRequestOriginalForFingerprint,
                    originalAccess = model::originalAccessForFingerprint,
                    originalAccessEpoch = state.originalAccessEpoch,
                    onRequestOriginal = model::requestOriginalForFingerprint,
                    onSaveOriginal = model::saveOriginalForFingerprint,
                    onJumpToTimeline = { photo ->
                        val canJump =
                            TimelinePhotoJumpPolicy.canJump(
                                isLocalPhoto = !photo.isRemoteSharePreview,
                                isHidden = photo.effectiveIsHidden,
                            )
                        model.dismissViewer()
                        if (
                            canJump &&
                            TimelinePhotoJumpPolicy.hasJumpTarget(photo.dateTakenMillis)
                        ) {
                            // The viewer is dismissed whether or not a jump happens; only a photo
                            // that passes the jump policy and has a jump target gets its date
                            // handed off, and the handoff is requested before onJumpToTimeline so
                            // the target is already stored when navigation starts. Nearby search
                            // keeps the same order: request the handoff, dismiss, then navigate.
                            TimelinePhotoJumpHandoff.request(photo.dateTakenMillis)
                            onJumpToTimeline()
                        }
                    },
                ),
                toastMessage = state.toast?.let { albumsToastText(it) },
                onClearToast = model::clearToast,
                onBack = model::dismissViewer,
                timelineCallbacks = TimelinePhotoViewerCallbacks(
                    resolveFingerprintId = { mediaId ->
                        resolveAlbumDetailFingerprintId(
                            mediaId = mediaId,
                            photos = viewerSourcePhotos,
                        )
                    },
                    onAddToAlbum = { id, fingerprint -> addToAlbumPhoto = id to fingerprint },
                ),
            )
        }
    }

    // The sheet's title falls back to an empty string when no album is loaded; submit and dismiss
    // go straight to the view model, which owns the targets and the submitting flag.
    if (state.showRequestOriginalSheet) {
        RequestOriginalBottomSheet(
            albumTitle = state.album?.title.orEmpty(),
            targets = state.requestOriginalTargets,
            isSubmitting = state.isSubmittingOriginalRequest,
            onDismiss = model::dismissRequestOriginalSheet,
            onSubmit = model::submitOriginalRequest,
        )
    }

    // Confirm clears pendingRemoval before removing, so the dialog closes at once, and it passes
    // dismissViewer as the removal's trailing callback, just as onRemoveFromAlbumConfirmed does;
    // an outside tap or Cancel only clears the state and removes nothing.
    pendingRemoval?.let { fingerprint ->
        AlertDialog(
            onDismissRequest = { pendingRemoval = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingRemoval = null
                        model.removePhotoByFingerprint(fingerprint) { model.dismissViewer() }
                    },
                ) {
                    Text(text = stringResource(R.string.photo_viewer_dialog_remove_photo))
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingRemoval = null }) {
                    Text(text = stringResource(R.string.menu_cancel))
                }
            },
            title = {
                Text(text = stringResource(R.string.photo_viewer_dialog_remove_photo_title))
            },
            text = {
                Text(text = stringResource(R.string.photo_viewer_dialog_remove_photo_message))
            },
        )
    }

    // The pair is destructured into id and fingerprint; setting it does not dismiss the viewer, so
    // this sheet can be composed while the viewer dialog is still showing.
    addToAlbumPhoto?.let { (id, fingerprint) ->
        SinglePhotoAddToAlbumSheet(photoId = id, fingerprintId = fingerprint, onDismiss = { addToAlbumPhoto = null })
    }
}

// A viewer id is either a media id or the hash code of a fingerprint id.
internal fun resolveAlbumDetailFingerprintId(mediaId: Long, photos: List<AlbumDetailPhotoItem>): String? =
    photos
        .firstOrNull { photo -> photo.mediaId == mediaId || photo.fingerprintId.hashCode().toLong() == mediaId }
        ?.fingerprintId
