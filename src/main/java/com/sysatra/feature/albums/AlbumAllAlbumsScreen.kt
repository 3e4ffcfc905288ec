/*
 * Shows the full album list under a top bar with a back button and a sort menu, and passes
 * AlbumsViewModel state and callbacks down to AlbumAllAlbumsList. The sort mode is kept locally as
 * the enum's name, first read from AlbumListSortPreference and written back when the user picks a
 * different mode. Delete, leave and hide-and-delete requests from the list only store a target
 * album, and the matching confirm dialog then calls the view model. Each ON_RESUME asks the view
 * model to refresh the album tab and the print counts.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumListSortMode
import androidx.compose.material.icons.filled.SwapVert

/**
 * Nothing here clears a dialog target after confirm; a target goes back to null only through that
 * dialog's onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlbumAllAlbumsScreen(
    onNavigateBack: () -> Unit,
    onNavigateToAlbumDetail: (AlbumDto) -> Unit,
    model: AlbumsViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so uiState can lag until the screen
    // is visible again.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    // Used only to load and persist the sort preference.
    val appContext = LocalContext.current
    // A non-null value means a confirmation is pending for that album; plain remember keeps it
    // across recomposition but not across configuration change.
    var albumDeleteTarget by remember { mutableStateOf<AlbumDto?>(null) }
    var albumLeaveTarget by remember { mutableStateOf<AlbumDto?>(null) }
    var albumHideDeleteTarget by remember { mutableStateOf<AlbumDto?>(null) }
    // Set by the sort button and cleared both on dismiss and on every item click.
    var sortMenuOpen by remember { mutableStateOf(false) }
    // The name String is saveable, so the choice survives recreation; the preference is read only
    // when no saved value exists.
    var displaySortMode by rememberSaveable { mutableStateOf(AlbumListSortPreference.load(appContext).name) }
    // A name with no matching entry falls back to RECENT, so activeSortMode is never null.
    val activeSortMode = AlbumListSortMode.entries.find { it.name == displaySortMode } ?: AlbumListSortMode.RECENT

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner gets the observer moved from the old one.
    DisposableEffect(lifecycleOwner) {
        // Refresh album data whenever the screen comes back to the foreground.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Adding an observer to a lifecycle already RESUMED replays ON_RESUME, so both
                // refreshes also run on first entry, not only on return.
                model.onAlbumsTabBecameActive()
                model.refreshPrintCountsForVisibleAlbums()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removal keeps the observer, and the model it holds, from staying attached after the
        // screen leaves composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Passing clearToast as the consumer lets the same toast show only once.
    AlbumActionToast(toast = uiState.toast, onToastConsumed = model::clearToast)
    // The dialog receives the target directly, so null means nothing to confirm.
    AlbumDeleteConfirmDialog(
        album = albumDeleteTarget,
        onDismiss = { albumDeleteTarget = null },
        onConfirm = model::deleteAlbum,
    )
    AlbumLeaveSharedConfirmDialog(
        album = albumLeaveTarget,
        onDismiss = { albumLeaveTarget = null },
        onConfirm = model::leaveSharedAlbum,
    )
    AlbumHidePhotosAndDeleteConfirmDialog(
        album = albumHideDeleteTarget,
        onDismiss = { albumHideDeleteTarget = null },
        onConfirm = model::hidePhotosAndDeleteAlbum,
    )

    // The modifier chain draws the background over the full area before the Scaffold padding
    // insets the list. canPinMore is true with 0 to 3 pinned ids and false at 4. isPinnedToTop
    // checks uiState.pinnedAlbumIds as of the current composition.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    HeadlineLargeText(
                        stringResource(R.string.albums_all_albums_title),
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.albums_back),
                        )
                    }
                },
                actions = {
                    Box {
                        // The Box gives DropdownMenu its anchor, so the menu opens at this button.
                        IconButton(onClick = { sortMenuOpen = true }) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.Sort,
                                contentDescription = stringResource(R.string.album_list_sort_a11y),
                            )
                        }
                        DropdownMenu(
                            expanded = sortMenuOpen,
                            onDismissRequest = { sortMenuOpen = false },
                        ) {
                            // Items follow the enum's declaration order, one per entry.
                            AlbumListSortMode.entries.forEach { mode ->
                                DropdownMenuItem(
                                    text = { Text(stringResource(mode.titleRes())) },
                                    onClick = {
                                        sortMenuOpen = false
                                        if (mode.name != displaySortMode) {
                                            // Reached only for a mode other than the current one,
                                            // so picking the active mode just closes the menu
                                            // without persisting or a toast.
                                            displaySortMode = mode.name
                                            // Persisting lets a later fresh visit start from this
                                            // mode.
                                            AlbumListSortPreference.persist(appContext, mode)
                                            // The mode is passed as the format argument, so the
                                            // toast can name the new sort.
                                            model.showToast(
                                                AlbumsToast.Res(
                                                    R.string.albums_sort_changed,
                                                    listOf(mode),
                                                ),
                                            )
                                        }
                                    },
                                    trailingIcon = if (mode == activeSortMode) {
                                        {
                                            Icon(
                                                imageVector = Icons.Filled.Check,
                                                contentDescription = null,
                                            )
                                        }
                                    } else {
                                        // Only the entry equal to activeSortMode gets the check;
                                        // after a fallback this is RECENT even if the stored name
                                        // differs.
                                        null
                                    },
                                )
                            }
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
            )
        },
        containerColor = SysaTraColors.background,
    ) { innerPadding ->
        AlbumAllAlbumsList(
            displayAlbums = uiState.displayAlbums,
            coverPresentation = model::coverPresentation,
            sharedUnseenCounts = uiState.sharedUnseenCounts,
            lifecycleCounts = uiState.lifecycleCounts,
            groupCount = model::groupCount,
            printCounts = model::printCounts,
            derivedSnapshotVersion = uiState.derivedSnapshotVersion,
            showsCoverShimmerOnTiles = uiState.showsCoverShimmerOnTiles,
            pinnedAlbumIds = uiState.pinnedAlbumIds,
            albumListSort = activeSortMode,
            onOpenAlbum = { model.openAlbumDetail(it, onNavigateToAlbumDetail) },
            modifier = Modifier
                .fillMaxSize()
                .background(SysaTraColors.background)
                .padding(innerPadding),
            onRequestDeleteAlbum = { albumDeleteTarget = it },
            onRequestLeaveSharedAlbum = { albumLeaveTarget = it },
            onRequestHidePhotosAndDelete = { albumHideDeleteTarget = it },
            onAddToHomeScreen = model::addAlbumWidgetToHome,
            onTogglePin = model::toggleAlbumPin,
            showDeleteAlbum = model::canDeleteAlbum,
            showHidePhotosAndDelete = model::canHidePhotosAndDeleteAlbum,
            isPinnedToTop = { it.id in (uiState.pinnedAlbumIds) },
            canPinMore = uiState.pinnedAlbumIds.size < 4,
            rollingAlbumId = model.storedRollingAlbumId(),
        )
    }
}

/**
 * A simpler bar with a plain Text title, the back button, no actions and default colors.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AllAlbumsTopBar(
    onBack: () -> Unit,
) {
    TopAppBar(
        title = { Text(stringResource(R.string.albums_all_albums_title)) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.albums_back))
            }
        },
    )
}

/**
 * Returns a composable lambda, so stringResource is resolved only when the lambda runs inside
 * composition.
 */
private fun sortIcon(): @Composable () -> Unit = {
    Icon(Icons.Filled.SwapVert, contentDescription = stringResource(R.string.album_list_sort_a11y))
}

/**
 * The description is null because the item's own text already names the mode.
 */
private fun selectedSortCheckIcon(): @Composable () -> Unit = {
    Icon(Icons.Filled.Check, contentDescription = null)
}
