/*
 * Shows the user's hidden photos as a sectioned grid, with a selection mode for unhiding or moving
 * photos to the folded set in bulk, and a full-screen viewer dialog. All state comes from three
 * HiddenPhotosViewModel flows, collected with lifecycle awareness: photosState, screenState and
 * viewerPhotoId. Every click, menu entry and viewer callback is passed to a view-model method, and
 * the composable only derives titles, id lists and labels from that state. Toasts go one way: the
 * view model sets screen.toast, this screen turns it into text, shows a snackbar, then calls
 * clearToast. The viewer dialog exists exactly while viewerPhotoId is non-null.
 */
package com.sysatra.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius
import com.sysatra.feature.common.PhotoGridContextMenuItem
import com.sysatra.feature.common.PhotoGridSelectionBottomAction
import com.sysatra.feature.common.PhotoGridSelectionBottomBar
import com.sysatra.feature.common.PhotoGridSelectionBottomLayout
import com.sysatra.feature.common.PhotoGridTopBar
import com.sysatra.feature.common.SectionedPhotoGrid
import com.sysatra.feature.common.photoGridSelectionTitle
import com.sysatra.feature.timeline.PhotoViewerContext
import com.sysatra.feature.timeline.TimelinePhotoViewerCallbacks
import com.sysatra.feature.timeline.TimelinePhotoViewerScreen
import com.sysatra.feature.timeline.toPhotoGridSections

/**
 * 隐藏照片页。
 */
@Composable
fun HiddenPhotosScreen(
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: HiddenPhotosViewModel = hiltViewModel(),
) {
    val photos by viewModel.photosState.collectAsStateWithLifecycle()
    val screen by viewModel.screenState.collectAsStateWithLifecycle()
    val viewerPhotoId by viewModel.viewerPhotoId.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // The toast is turned into localized text during composition, and null means no message is
    // pending. The effect below is keyed on this text, not on the toast object.
    val toastMessage = screen.toast?.let { hiddenPhotosToastText(it) }

    // showSnackbar suspends until the snackbar is dismissed or times out, so clearToast runs only
    // after the message has been shown. If the text changes first, LaunchedEffect cancels this
    // coroutine before clearToast and starts over with the new text.
    LaunchedEffect(toastMessage) {
        toastMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearToast()
        }
    }

    // With 12 photos the title comes from the count-formatted resource. With 0 photos it falls
    // back to the plain title.
    val navTitle = if (photos.count > 0) {
        stringResource(R.string.hidden_photos_nav_title_count, photos.count)
    } else {
        stringResource(R.string.hidden_photos_nav_title)
    }
    // The conversion reruns only when photos.sections changes, not on every recomposition caused
    // by selection or toast updates.
    val photoSections = remember(photos.sections) { photos.sections.toPhotoGridSections() }
    // This flattens the grid's ids in display order. The list is what select-all passes to the
    // view model and what visibleCount reports, so both match what the grid shows.
    val allPhotoIds = remember(photoSections) { photoSections.flatMap { section -> section.items.map { it.id } } }
    // In selection mode the title is built from the selected and visible counts, with navTitle
    // passed as the fallback. Outside selection mode the count-aware nav title is used as is.
    val title = if (screen.isSelectionMode) {
        photoGridSelectionTitle(
            selectedCount = screen.selectedIds.size,
            visibleCount = allPhotoIds.size,
            defaultTitle = navTitle,
        )
    } else {
        navTitle
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        containerColor = SysaTraColors.background,
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = {
            PhotoGridTopBar(
                title = title,
                isSelecting = screen.isSelectionMode,
                selectedCount = screen.selectedIds.size,
                visibleCount = allPhotoIds.size,
                onToggleSelectAll = { viewModel.toggleSelectAll(allPhotoIds) },
                onExitSelection = { viewModel.exitSelectionMode() },
                normalNavigation = {
                    IconButton(onClick = onNavigateBack) {
                        // The back arrow is the top bar's normal navigation slot and calls
                        // onNavigateBack directly, without going through the view model.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.profile_back),
                        )
                    }
                },
                actions = {
                    if (photos.count > 0) {
                        // Selection can only be entered when there is at least one photo. The same
                        // photos.count > 0 check also gates the bottom bar.
                        TextButton(onClick = { viewModel.enterSelectionMode() }) {
                            Text(stringResource(R.string.profile_select))
                        }
                    }
                },
            )
        },
        bottomBar = {
            if (screen.isSelectionMode && photos.count > 0) {
                // With nothing selected, both bottom actions are disabled and use their labels
                // without a count. Once something is selected, the labels show
                // screen.selectedIds.size, for example 3.
                val hasSelection = screen.selectedIds.isNotEmpty()
                // The bulk actions pass photos.viewerPhotos along to unhideSelected and
                // moveToFoldedSelected. They act on whatever the view model holds as the
                // selection, not on any list built here.
                PhotoGridSelectionBottomBar(
                    selectedCount = screen.selectedIds.size,
                    layout = PhotoGridSelectionBottomLayout.Stacked,
                    backgroundColor = SysaTraColors.background,
                    actions = listOf(
                        PhotoGridSelectionBottomAction(
                            label = if (hasSelection) {
                                stringResource(R.string.hidden_photos_unhide_count, screen.selectedIds.size)
                            } else {
                                stringResource(R.string.hidden_photos_unhide)
                            },
                            enabled = hasSelection,
                            isPrimary = true,
                            onClick = { viewModel.unhideSelected(photos.viewerPhotos) },
                        ),
                        PhotoGridSelectionBottomAction(
                            label = if (hasSelection) {
                                stringResource(R.string.hidden_photos_move_folded_count, screen.selectedIds.size)
                            } else {
                                stringResource(R.string.hidden_photos_move_folded)
                            },
                            enabled = hasSelection,
                            onClick = { viewModel.moveToFoldedSelected(photos.viewerPhotos) },
                        ),
                    ),
                )
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // This explanatory footer sits above both branches, so it also shows when the list is
            // empty.
            Text(
                text = stringResource(R.string.hidden_photos_footer_extended),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )

            // The choice between the empty state and the grid depends on photos.count, not on
            // whether photoSections is empty.
            if (photos.count == 0) {
                HiddenEmptyState(modifier = Modifier.fillMaxSize())
            } else {
                Text(
                    text = stringResource(R.string.hidden_photos_total_count, photos.count),
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.textTertiary,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
                // Both labels are resolved here in composable scope. The context-menu lambda below
                // then only captures plain strings.
                val unhideLabel = stringResource(R.string.hidden_photos_unhide)
                val moveFoldedLabel = stringResource(R.string.hidden_photos_move_folded)
                SectionedPhotoGrid(
                    modifier = Modifier.fillMaxSize(),
                    sections = photoSections,
                    isSelecting = screen.isSelectionMode,
                    selectedIds = screen.selectedIds,
                    onPhotoClick = { photo ->
                        if (screen.isSelectionMode) {
                            // The same tap either toggles selection or opens the viewer. openPhoto
                            // drives viewerPhotoId, and that makes the dialog at the end of this
                            // function appear.
                            viewModel.toggleSelection(photo.id)
                        } else {
                            viewModel.openPhoto(photo.id)
                        }
                    },
                    contextMenuItems = { photo ->
                        if (screen.isSelectionMode) {
                            // While selecting, long-press menus are suppressed, so single-photo
                            // actions cannot run alongside a selection.
                            emptyList()
                        } else {
                            listOf(
                                PhotoGridContextMenuItem(
                                    label = unhideLabel,
                                    onClick = { viewModel.unhidePhoto(photo.id, photos.viewerPhotos) },
                                ),
                                PhotoGridContextMenuItem(
                                    label = moveFoldedLabel,
                                    onClick = { viewModel.moveToFolded(photo.id) },
                                ),
                            )
                        }
                    },
                )
            }
        }
    }

    // viewerPhotoId is a delegated property, so Kotlin cannot smart-cast it. Copying it into a
    // local val allows the non-null initialPhotoId below.
    val activeViewerPhotoId = viewerPhotoId
    if (activeViewerPhotoId != null) {
        // Turning off usePlatformDefaultWidth lets the viewer span the full window instead of the
        // platform's narrower dialog width. Dismissing the dialog and the viewer's own onDismiss
        // both call dismissViewer.
        Dialog(
            onDismissRequest = { viewModel.dismissViewer() },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // The viewer pages through photos.viewerPhotos and also receives clusterLookupPhotos.
            // Its fold and unhide callbacks call the same view-model methods as the grid's context
            // menu, so both entry points behave alike.
            TimelinePhotoViewerScreen(
                photos = photos.viewerPhotos,
                lookupPhotos = photos.clusterLookupPhotos,
                initialPhotoId = activeViewerPhotoId,
                context = PhotoViewerContext.HiddenPhotos,
                onDismiss = { viewModel.dismissViewer() },
                callbacks = TimelinePhotoViewerCallbacks(
                    onMarkAsFolded = { photoId -> viewModel.moveToFolded(photoId) },
                    onUnhide = { photoId -> viewModel.unhidePhoto(photoId, photos.viewerPhotos) },
                ),
            )
        }
    }
}

@Composable
private fun hiddenPhotosToastText(toast: HiddenPhotosToast): String =
    when (toast) {
        HiddenPhotosToast.Unhidden -> stringResource(R.string.hidden_photos_toast_unhidden)
        is HiddenPhotosToast.UnhiddenCount ->
            stringResource(R.string.hidden_photos_toast_unhidden_count, toast.count)
        HiddenPhotosToast.MovedToFolded -> stringResource(R.string.hidden_photos_toast_moved_folded)
        is HiddenPhotosToast.MovedToFoldedCount ->
            stringResource(R.string.hidden_photos_toast_moved_folded_count, toast.count)
        HiddenPhotosToast.RestoredToFolded ->
            stringResource(R.string.hidden_photos_toast_restored_folded)
        HiddenPhotosToast.RestoredToPhotos ->
            stringResource(R.string.hidden_photos_toast_restored_photos)
    }

/**
 * The empty state centers a decorative icon, with a null contentDescription, above the message.
 * The icon is tinted with the secondary text colour at 60% alpha.
 */
@Composable
private fun HiddenEmptyState(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Outlined.VisibilityOff,
            contentDescription = null,
            modifier = Modifier.padding(bottom = 16.dp),
            tint = SysaTraColors.textSecondary.copy(alpha = 0.6f),
        )
        Text(
            text = stringResource(R.string.hidden_photos_empty),
            style = MaterialTheme.typography.titleLarge,
            color = SysaTraColors.textPrimary,
        )
    }
}
