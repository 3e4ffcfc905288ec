/*
 * Shows the user's original-upload items in a refreshable list and lets them revoke them, either
 * all at once per item or photo by photo. The screen reads one UI state from
 * OriginalUploadsPrivacyViewModel and picks a spinner, an empty message or the list. It also uses
 * that state to show at most one pending dialog of each kind and to turn a toast into a snackbar.
 * Taps on a row only call the view model's request methods, which fill a pending field. The actual
 * revoke runs only when a dialog's confirm button calls confirmRevokeAll or confirmRevokePhoto,
 * and dismiss clears the pending field again. Row text comes from the presentation helpers and the
 * copy helpers.
 */
package com.sysatra.feature.profile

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.PhotographerOriginalUploadItemDto
import com.sysatra.core.model.PhotographerOriginalUploadPhotoDto

/**
 * The opt-in is required because TopAppBar, PullToRefreshBox and rememberPullToRefreshState are
 * experimental Material3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OriginalUploadsPrivacyScreen(
    onNavigateBack: () -> Unit,
    model: OriginalUploadsPrivacyViewModel = hiltViewModel(),
) {
    // Collection follows the lifecycle, so state updates stop reaching the UI while the screen is
    // below STARTED.
    val state by model.uiState.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val context = LocalContext.current

    // The effect is keyed on the toast value, so it restarts whenever the view model posts a
    // different toast. If a new toast arrives while a snackbar is showing, the running effect is
    // cancelled before it reaches clearToast, and the new run handles the latest toast.
    LaunchedEffect(state.toast) {
        // A null toast means there is nothing to show.
        val toast = state.toast ?: return@LaunchedEffect
        val text =
            when (toast) {
                is OriginalUploadsPrivacyToast.Res -> context.getString(toast.id)
                is OriginalUploadsPrivacyToast.Text -> toast.value
            }
        // Blank text is never shown, but it still reaches clearToast below, so an empty message
        // does not stay stuck in state.
        if (text.isNotBlank()) {
            snackbar.showSnackbar(text)
        }
        // showSnackbar suspends until the snackbar is dismissed or times out, so the toast is
        // cleared only after it has been seen. Clearing it lets the same message show again later.
        model.clearToast()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.profile_original_uploads_privacy_title)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.common_back), tint = SysaTraColors.textPrimary)
                    }
                },
                colors =
                    TopAppBarDefaults.topAppBarColors(
                        containerColor = SysaTraColors.background,
                    ),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = SysaTraColors.background,
    ) { inner ->
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(inner),
            contentAlignment = Alignment.TopStart,
        ) {
            // Branch order matters. The spinner appears only for a load with no items yet. Once
            // items exist, a reload keeps the list visible and relies on the pull-to-refresh
            // indicator instead.
            when {
                state.isLoading && state.items.isEmpty() -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = SysaTraColors.primary,
                    )
                }
                // Reached when loading is false and the list is empty. It is also reached after a
                // refresh that returns no items.
                state.items.isEmpty() -> {
                    Text(
                        text = stringResource(OriginalUploadsPrivacyCopy.emptyRes()),
                        modifier =
                            Modifier
                                .align(Alignment.Center)
                                .padding(horizontal = 32.dp),
                        color = SysaTraColors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                else -> {
                    // The indicator follows state.isRefreshing, which the view model controls. The
                    // gesture itself only calls reload.
                    PullToRefreshBox(
                        isRefreshing = state.isRefreshing,
                        onRefresh = { model.reload() },
                        modifier = Modifier.fillMaxSize(),
                        state = rememberPullToRefreshState(),
                    ) {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                        ) {
                            // Every row lives inside this one keyed lazy item, so all rows compose
                            // together as a single rounded card rather than item by item.
                            item(key = "card") {
                                Column(
                                    verticalArrangement = Arrangement.Top,
                                    modifier =
                                        Modifier
                                            .fillMaxWidth()
                                            .clip(RoundedCornerShape(16.dp))
                                            .background(SysaTraColors.surface)
                                            .padding(horizontal = 16.dp, vertical = 8.dp),
                                ) {
                                    // Dividers are drawn only before rows after the first, so a
                                    // single item shows no divider.
                                    state.items.forEachIndexed { index, item ->
                                        if (index > 0) {
                                            HorizontalDivider(
                                                modifier = Modifier.padding(vertical = 8.dp),
                                                thickness = 0.5.dp,
                                                color = SysaTraColors.border.copy(alpha = 0.7f),
                                            )
                                        }
                                        // Both callbacks pass the owning item, so the view model
                                        // knows which upload a per-photo revoke belongs to.
                                        OriginalUploadPrivacyRow(
                                            item = item,
                                            onRevokeAll = { model.requestRevokeAll(item) },
                                            onRevokePhoto = { photo -> model.requestRevokePhoto(item, photo) },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // This dialog shows while pendingRevokeAll is set. Its message formats the item's
    // uploadedCount into the confirmation string, for example 3 for an item showing 3/5.
    state.pendingRevokeAll?.let { item ->
        AlertDialog(
            onDismissRequest = model::dismissRevokeAll,
            confirmButton = {
                TextButton(onClick = { model.confirmRevokeAll() }) {
                    Text(stringResource(R.string.common_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { model.dismissRevokeAll() }) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
            title = { Text(stringResource(R.string.profile_original_uploads_privacy_item_revoke)) },
            text = {
                Text(stringResource(OriginalUploadsPrivacyCopy.revokeConfirmRes(), item.uploadedCount))
            },
        )
    }

    // This dialog's text does not name the photo. The photo remembered in pendingRevokePhoto is
    // used only when confirmRevokePhoto runs.
    if (state.pendingRevokePhoto != null) {
        AlertDialog(
            onDismissRequest = model::dismissRevokePhoto,
            confirmButton = {
                TextButton(onClick = { model.confirmRevokePhoto() }) {
                    Text(stringResource(R.string.common_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { model.dismissRevokePhoto() }) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
            title = { Text(stringResource(R.string.profile_original_uploads_privacy_photo_revoke)) },
            text = { Text(stringResource(R.string.profile_original_uploads_privacy_photo_revoke_confirm)) },
        )
    }
}

/**
 * Renders one upload item: a requester and album title, an optional expiry label, an
 * uploaded/total counter, and one of four action areas chosen by
 * OriginalUploadsPrivacyPresentation.rowAction. Revoke taps are forwarded through the callbacks
 * and never act directly.
 */
@Composable
private fun OriginalUploadPrivacyRow(
    item: PhotographerOriginalUploadItemDto,
    onRevokeAll: () -> Unit,
    onRevokePhoto: (PhotographerOriginalUploadPhotoDto) -> Unit,
) {
    // Reference time is taken once per row so the expiry label stays stable across recompositions.
    val now = remember { System.currentTimeMillis() }
    // A null result hides the expiry label below. The row then shows only the counter.
    val ttl = OriginalUploadsPrivacyPresentation.ttlRelative(item.ttlExpiresAt, now)
    // The action is computed once per composition and picks exactly one of the four branches
    // below.
    val action = OriginalUploadsPrivacyPresentation.rowAction(item)
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
    ) {
        // The title resource is formatted with the requester's display name first and the album
        // name second.
        Text(
            text = stringResource(OriginalUploadsPrivacyCopy.itemTitleRes(), item.requester.displayName, item.albumName),
            color = SysaTraColors.textPrimary,
            style = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp),
        )
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (ttl != null) {
                Text(
                    text = stringResource(OriginalUploadsPrivacyCopy.itemExpiresRes(), ttlLabel(ttl)),
                    color = SysaTraColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The counter reads as uploaded over total, for example 2/4 for two uploaded out of
            // four photos. The monospace font keeps the digits aligned from row to row.
            Text(
                text = "${item.uploadedCount}/${item.photoCount}",
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
            )
        }
        when (action) {
            OriginalUploadsPrivacyRowAction.PerPhotoRevoke -> {
                // Each listed photo gets its own line with a size label. The revoke link is added
                // only when the item allows revoking.
                OriginalUploadsPrivacyPresentation.hostedPhotos(item).forEach { photo ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(top = 4.dp),
                    ) {
                        Text(
                            text = OriginalUploadsPrivacyPresentation.photoSizeLabel(photo.bytes),
                            color = SysaTraColors.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.weight(1f),
                        )
                        // Even in per-photo mode, canRevoke must be true for the link to appear.
                        // Otherwise only the sizes are listed.
                        if (item.canRevoke) {
                            Text(
                                text = stringResource(OriginalUploadsPrivacyCopy.itemRevokeRes()),
                                color = SysaTraColors.error,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier =
                                    Modifier.clickable {
                                        onRevokePhoto(photo)
                                    },
                            )
                        }
                    }
                }
            }
            // The whole-item revoke link is shown without a canRevoke check here. The choice of
            // this branch rests entirely on rowAction.
            OriginalUploadsPrivacyRowAction.RevokeAll -> {
                Text(
                    text = stringResource(OriginalUploadsPrivacyCopy.itemRevokeRes()),
                    color = SysaTraColors.error,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier =
                        Modifier.clickable {
                            onRevokeAll()
                        },
                )
            }
            // A null blocked reason renders as empty text, so this branch never throws.
            OriginalUploadsPrivacyRowAction.BlockedReason -> {
                Text(
                    text = item.revokeBlockedReason ?: "",
                    color = SysaTraColors.textTertiary,
                    fontSize = 11.sp,
                )
            }
            // The None action shows nothing below the title and counter.
            OriginalUploadsPrivacyRowAction.None -> Unit
        }
    }
}

/**
 * Turns an expiry duration into a localized phrase by choosing the day, hour or minute resource
 * and formatting it with the unit's value. For example, Days(3) uses the days resource with 3. The
 * result is then placed inside the expires string in the row.
 */
@Composable
private fun ttlLabel(ttl: OriginalUploadsTtlUnit): String =
    when (ttl) {
        is OriginalUploadsTtlUnit.Days -> stringResource(OriginalUploadsPrivacyCopy.ttlDaysRes(), ttl.value)
        is OriginalUploadsTtlUnit.Hours -> stringResource(OriginalUploadsPrivacyCopy.ttlHoursRes(), ttl.value)
        is OriginalUploadsTtlUnit.Minutes -> stringResource(OriginalUploadsPrivacyCopy.ttlMinutesRes(), ttl.value)
    }
