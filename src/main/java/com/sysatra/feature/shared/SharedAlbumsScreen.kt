/*
 * Shows the shared-albums area: it reads the view model's UI state and save progress, turns any
 * pending toast into a snackbar, and picks a sub-screen from the route in that state. The gate and
 * inbox screens get view-model callbacks passed straight through. The list screen reads the same
 * state and triggers refresh and inbox opening on the view model. After a toast is shown, the view
 * model must clear it before the next one can appear, and this screen does that clearing.
 */
package com.sysatra.feature.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.sysatra.core.design.components.UnseenCountBadge
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius
import com.sysatra.core.model.SharedAlbumListItemDto

/**
 * onBack only controls whether the list shows a top bar. If onInboxBack is given, it replaces the
 * view model's own back handling on the inbox route.
 */
@Composable
fun SharedAlbumsScreen(
    onBack: (() -> Unit)? = null,
    onNavigateToAlbumDetail: (albumId: String) -> Unit,
    onInboxBack: (() -> Unit)? = null,
    viewModel: SharedAlbumsViewModel = hiltViewModel(),
) {
    // The lifecycle-aware collection stops while the screen is below the started state and picks
    // up the latest value when it resumes.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val saveProgress by viewModel.saveProgress.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }

    // Turns the raw toast value into display text, or null when there is no toast.
    val toastMessage = state.toast?.let { raw -> sharedToastText(raw) }
    // Keyed on the text, so the effect restarts whenever the message changes. showSnackbar
    // suspends until the snackbar is dismissed, and then clearToast sets the toast back to null.
    // That null restarts the effect with nothing to show, so an identical message raised later
    // still counts as a change and appears again. If a different message arrives while one is
    // showing, the running effect is cancelled before it clears the first toast.
    LaunchedEffect(toastMessage) {
        if (toastMessage != null) {
            snackbarHostState.showSnackbar(toastMessage)
            viewModel.clearToast()
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { _ ->
        // The route decides between the gate, the originals inbox and the album list.
        when (state.route) {
            SharedAlbumRoute.Gate -> SharedGateScreen(
                onComplete = viewModel::completeGate,
            )
            SharedAlbumRoute.Inbox -> OriginalRequestInboxScreen(
                pending = state.inboxPending,
                history = state.inboxHistory,
                sent = state.inboxSent,
                isRefreshing = state.isInboxRefreshing,
                onNavigateBack = onInboxBack ?: viewModel::navigateBack,
                onRefresh = viewModel::refreshInbox,
                onApprove = viewModel::approveRequest,
                onReject = viewModel::rejectRequest,
                onCancelRequest = viewModel::cancelSentRequest,
                onSaveToLocal = viewModel::saveSentOriginalsToPhotos,
                onRetryUpload = viewModel::retryUpload,
                saveProgress = saveProgress,
            )
            SharedAlbumRoute.List -> SharedAlbumListContent(
                state = state,
                model = viewModel,
                onBack = onBack,
                onNavigateToAlbumDetail = onNavigateToAlbumDetail,
            )
        }
    }
}

/**
 * Needs the experimental opt-in because it uses TopAppBar. It reads the shared state and sends
 * taps to the view model or to the navigation callback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SharedAlbumListContent(
    state: SharedAlbumsUiState,
    model: SharedAlbumsViewModel,
    onBack: (() -> Unit)?,
    onNavigateToAlbumDetail: (albumId: String) -> Unit,
) {
    Scaffold(
        topBar = {
            if (onBack != null) {
                TopAppBar(
                    title = { Text(text = stringResource(R.string.shared_list_title)) },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    },
                )
            }
        },
        containerColor = SysaTraColors.background,
    ) { padding ->
        Box(
            modifier = Modifier.fillMaxSize().padding(padding).background(SysaTraColors.background),
            contentAlignment = Alignment.TopStart,
        ) {
            // The branches are checked in order, so isLoading wins even when albums are already
            // present. state.error is only shown in the empty branch, so an error that arrives
            // alongside a non-empty album list is not shown here.
            when {
                state.isLoading -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = SysaTraColors.primary,
                )

                state.albums.isEmpty() -> Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = androidx.compose.ui.res.stringResource(R.string.shared_list_empty_title),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        text = androidx.compose.ui.res.stringResource(R.string.shared_list_empty_body),
                        modifier = Modifier.padding(top = 8.dp),
                        color = SysaTraColors.textSecondary,
                    )
                    // Shown under the empty-state text only when an error is present. Its wording
                    // comes from sharedErrorText.
                    state.error?.let { message ->
                        Text(
                            text = sharedErrorText(message),
                            modifier = Modifier.padding(top = 8.dp),
                            color = SysaTraColors.error,
                        )
                    }
                    // Retry reloads through model::refresh. Results come back through uiState,
                    // which moves this branch to loading or to the list.
                    TextButton(onClick = model::refresh, modifier = Modifier.padding(top = 8.dp)) {
                        Text(text = stringResource(R.string.shared_list_retry))
                    }
                }

                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The inbox entry and the header are fixed first items, so album cards always
                    // start at index two.
                    item { RowWithInbox(onClick = model::openInbox) }
                    item {
                        Text(
                            text = stringResource(R.string.shared_list_header),
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    // Keying by album id lets item state follow an album when the list reorders.
                    // Ids must be unique within the list, or LazyColumn rejects the key.
                    items(state.albums, key = { it.id }) { album ->
                        SharedAlbumListCard(
                            dto = album,
                            unseenCount = state.unseenCountsByAlbum[album.id] ?: 0,
                            onClick = { onNavigateToAlbumDetail(album.id) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Full-width tappable surface that uses the same shape and colour as the album cards, so it lines
 * up with them in the list.
 */
@Composable
private fun RowWithInbox(onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(SysaTraRadius.md.dp),
        color = SysaTraColors.surface,
    ) {
        Text(
            text = stringResource(R.string.shared_list_inbox_entry),
            modifier = Modifier.padding(16.dp),
        )
    }
}

/**
 * One album row. The caller decides the unseen count and what a tap does, so the card holds no
 * state of its own.
 */
@Composable
fun SharedAlbumListCard(
    dto: SharedAlbumListItemDto,
    unseenCount: Int,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(SysaTraRadius.md.dp),
        color = SysaTraColors.surface,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the text column all the width left after the badge, which keeps the
            // badge pinned to the end.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = dto.title, fontWeight = FontWeight.SemiBold)
                val metaCore = androidx.compose.ui.res.stringResource(
                    R.string.shared_list_meta,
                    dto.photoCount,
                    dto.memberCount,
                )
                // For example, unseenCount 3 appends the suffix string formatted with 3 to the
                // meta line, while 0 appends an empty string, so only the photo and member counts
                // show.
                val unseenPart = if (unseenCount > 0) {
                    androidx.compose.ui.res.stringResource(
                        R.string.shared_list_meta_unseen_suffix,
                        unseenCount,
                    )
                } else {
                    ""
                }
                Text(
                    text = metaCore + unseenPart,
                    modifier = Modifier.padding(top = 4.dp),
                    color = SysaTraColors.textSecondary,
                )
            }
            // Uses the same positive-count test as the suffix, so the badge and the text always
            // appear or disappear together.
            if (unseenCount > 0) {
                UnseenCountBadge(count = unseenCount)
            }
        }
    }
}
