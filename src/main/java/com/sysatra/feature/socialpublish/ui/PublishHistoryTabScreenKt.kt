/*
 * Builds the publish history tab: a header with the top app bar and segment bar, a content area
 * that shows a spinner, an empty state or a pull-to-refresh list, the rows of each month section,
 * and the layout of a single row. The caller owns the state holders for selection mode, selected
 * IDs, the open swipe row and the pending deletion, and these functions read and write them
 * directly. Toggling selection mode always clears both the selection and the open row. In delete
 * mode a row click only changes the selection. Otherwise it goes to the view model or to a
 * navigation callback. A delete request only records a pending deletion, and the caller acts on
 * it.
 */
package com.sysatra.feature.socialpublish.ui

import android.content.res.Resources
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.CaptionPublishHistoryCopy
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.PublishHistoryCopy
import com.sysatra.feature.socialpublish.domain.PublishHistoryMonthSection
import com.sysatra.feature.socialpublish.domain.PublishHistoryRowBadgePolicy
import com.sysatra.feature.socialpublish.domain.PublishHistoryRowSnapshot
import com.sysatra.feature.socialpublish.domain.PublishTabSegment
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The open row is read through openRowId but cleared through openRowIdState, so the caller must
 * pass holders for the same value. Every action except PublishTabToolbarActions is hidden while
 * selecting, so selection mode shows only the toolbar's own controls.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PublishHistoryTabHeader(
    model: PublishHistoryTabViewModel,
    enabled: Boolean,
    onPrimaryAction: () -> Unit,
    onSecondaryAction: () -> Unit,
    onOpenCaptionHistory: () -> Unit,
    onDeleteOpenRow: () -> Unit,
    openRowId: State<String?>,
    selecting: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    openRowIdState: MutableState<String?>,
    uiState: State<PublishHistoryTabUiState>
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Actions are laid out in this order: delete open row, caption history, close current
        // draft, then the toolbar icons and text action.
        CenterAlignedTopAppBar(
            title = {
                Text(
                    stringResource(PublishHistoryCopy.tabTitleRes()),
                    color = SysaTraColors.textPrimary,
                )
            },
            actions = {
                // The delete action for an open row is only offered outside of selection mode
                if (openRowId.value != null && !selecting.value) {
                    // Deletes the currently open row through the caller; the row itself is not
                    // passed here.
                    TextButton(
                        onClick = onDeleteOpenRow,
                        content = {
                            Text(
                                stringResource(PublishHistoryCopy.deleteRes()),
                                color = SysaTraColors.error,
                            )
                        }
                    )
                }
                // Published posts also open as the caption history list.
                if (readUiState(uiState).segment == PublishTabSegment.PUBLISHED && !selecting.value) {
                    // Caption history is offered only on the published segment. On the drafts
                    // segment this button is not composed at all.
                    TextButton(onClick = onOpenCaptionHistory) {
                        Text(stringResource(CaptionPublishHistoryCopy.titleRes()), color = SysaTraColors.primary)
                    }
                }
                // With a current draft, it can be closed so the next photos start a new one.
                val currentDraftId by model.currentDraftId.collectAsStateWithLifecycle()
                if (currentDraftId != null && !selecting.value) {
                    // publishHistoryTabScreenCloseDraft(model) is called during composition, and
                    // the value it returns becomes the click handler, so it must return a function
                    // rather than perform the close itself.
                    TextButton(onClick = publishHistoryTabScreenCloseDraft(model)) {
                        Text(stringResource(PublishHistoryCopy.closeCurrentRes()), color = SysaTraColors.textSecondary)
                    }
                }
                // The text action enters selection mode, or leaves it while selecting.
                PublishTabToolbarActions(
                    isEditing = selecting.value,
                    showExtraAction = enabled,
                    onFirstIconClick = onPrimaryAction,
                    onSecondIconClick = onSecondaryAction,
                    onTextAction = {
                        toggleSelectionMode(selecting, selectedIds, openRowIdState)
                    }
                )
            },
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = SysaTraColors.background
            )
        )

        // The segment is read from the UI state again here for the segment bar. Picking a segment
        // goes to the view model, which is expected to emit a new state with that segment.
        val segment = readUiState(uiState).segment
        PublishSegmentBar(
            segment = segment,
            onSegmentChange = model::onSegmentSelected
        )
    }
}

/**
 * Chooses one of three bodies from the UI state, and innerPadding is applied to each. The
 * selecting holder is forwarded as isDeleteMode, so selection mode and delete mode are the same
 * flag downstream.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PublishHistoryTabContent(
    onEmptyAction: () -> Unit,
    model: PublishHistoryTabViewModel,
    uiState: State<PublishHistoryTabUiState>,
    scope: CoroutineScope,
    resources: Resources,
    onResumeShortPost: (String) -> Unit,
    onPublishedShortPostClick: (String) -> Unit,
    onLongformClick: (String) -> Unit,
    selecting: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    openRowIdState: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
    pendingDeletion: MutableState<PublishHistoryPendingDeletion?>,
    innerPadding: PaddingValues
) {
    // Initial loading takes priority, so the spinner shows even if sections already exist.
    if (readUiState(uiState).isInitialLoading) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = SysaTraColors.primary)
        }
    } else if (readUiState(uiState).sections.isEmpty() &&
        !readUiState(uiState).showsLongformLoadingFooter
    ) {
        // The empty state needs both no sections and no longform loading footer. For example, zero
        // sections with the footer showing still falls through to the list, so the footer can
        // appear.
        PublishHistoryEmptyState(
            segment = readUiState(uiState).segment,
            onCta = onEmptyAction,
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        )
    } else {
        val refreshing = readUiState(uiState).isRefreshing
        // Pulling calls model.refresh, and the indicator follows isRefreshing from state, so it
        // stays visible until the view model clears that flag.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = model::refresh,
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            PublishHistoryTabScreenContent(
                state = uiState,
                viewModel = model,
                scope = scope,
                resources = resources,
                onResumeShortPost = onResumeShortPost,
                onPublishedShortPostClick = onPublishedShortPostClick,
                onLongformClick = onLongformClick,
                isDeleteMode = selecting,
                selectedIds = selectedIds,
                openRowIdState = openRowIdState,
                snackbarHostState = snackbarHostState,
                pendingDeletion = pendingDeletion,
            )
        }
    }
}

// Clears the selection when every row is already selected, otherwise selects all rows
internal fun toggleSelectAll(list: List<PublishHistoryRowSnapshot>, state: MutableState<Set<String>>) {
    setSelectedIds(
        state,
        if (state.value.size >= list.size) {
            emptySet()
        } else {
            list.map { it.id }.toSet()
        }
    )
}

/**
 * Only ever sets the flag to true and never clears it.
 */
private fun requestBulkDelete(state: MutableState<Boolean>) {
    state.value = true
}

/**
 * Both entering and leaving selection mode reset the selection and close any swiped-open row, so
 * no earlier selection or open row carries over into the new mode.
 */
private fun toggleSelectionMode(
    selecting: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    openRowIdState: MutableState<String?>
) {
    selecting.value = !selecting.value
    setSelectedIds(selectedIds, emptySet())
    openRowIdState.value = null
}

// Lays out the history rows of one month section, separated by dividers. In delete mode a click
// toggles the row's selection; otherwise it opens the draft, the published post or the article.
@Composable
internal fun PublishHistoryRowsColumn(
    section: PublishHistoryMonthSection,
    state: State<PublishHistoryTabUiState>,
    model: PublishHistoryTabViewModel,
    scope: CoroutineScope,
    resources: Resources,
    onResumeShortPost: (String) -> Unit,
    onPublishedShortPostClick: (String) -> Unit,
    onLongformClick: (String) -> Unit,
    isDeleteMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    openRowIdState: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
    pendingDeletion: MutableState<PublishHistoryPendingDeletion?>,
) {
    Column {
        // Each row gets the segment from the current UI state and the open-row ID shared by all
        // sections, so opening one row's swipe sets openRowIdState for every row.
        section.rows.forEachIndexed { idx, row ->
            PublishHistorySwipeRow(
                row = row,
                segment = state.value.segment,
                enabled = !state.value.isOpeningDraft && !isDeleteMode.value,
                isDeleteMode = isDeleteMode.value,
                selected = row.id in selectedIds.value,
                openRowId = openRowIdState.value,
                onOpenRowIdChange = { openRowIdState.value = it },
                onClick = {
                    if (isDeleteMode.value) {
                        // Toggles membership by building a new set. For example, {a, b} becomes
                        // {a} on a click on b, and {a} becomes {a, b}.
                        selectedIds.value =
                            if (row.id in selectedIds.value) {
                                selectedIds.value - row.id
                            } else {
                                selectedIds.value + row.id
                            }
                    } else {
                        when (row.kind) {
                            PublishHistoryRowSnapshot.Kind.SHORT_POST ->
                                when (state.value.segment) {
                                    // A draft needs a session ID, and without one the click does
                                    // nothing. The view model answers through a callback: a null
                                    // payload shows the unavailable message from a coroutine on
                                    // scope, while a payload resumes editing with the same ID.
                                    PublishTabSegment.DRAFTS -> {
                                        row.shortPostSessionId?.let { sid ->
                                            model.openShortPostDraft(sid) { payload ->
                                                if (payload == null) {
                                                    scope.launch { publishHistoryTabScreenContinueEditUnavailable(snackbarHostState, resources) }
                                                } else {
                                                    onResumeShortPost(sid)
                                                }
                                            }
                                        }
                                    }
                                    // Published short posts open straight by session ID without
                                    // asking the view model first.
                                    PublishTabSegment.PUBLISHED -> row.shortPostSessionId?.let { sid -> onPublishedShortPostClick(sid) }
                                }
                            // Longform rows open by the item's token, and a missing item or token
                            // makes the click a no-op.
                            PublishHistoryRowSnapshot.Kind.LONGFORM ->
                                row.longformItem?.token?.let { token ->
                                    onLongformClick(token)
                                }
                        }
                    }
                },
                onRequestDelete = {
                    // Leaves the pending deletion untouched when the row's data is missing.
                    when (row.kind) {
                        // A short post needs both a session ID and a session returned by
                        // model.session, and if either is null no deletion is recorded.
                        PublishHistoryRowSnapshot.Kind.SHORT_POST ->
                            row.shortPostSessionId?.let { sid ->
                                model.session(sid)?.let { pendingDeletion.value = PublishHistoryPendingDeletion.ShortPost(it) }
                            }
                        PublishHistoryRowSnapshot.Kind.LONGFORM ->
                            row.longformItem?.let { pendingDeletion.value = PublishHistoryPendingDeletion.Longform(it) }
                    }
                },
            )
            // Dividers go only between rows. With 3 rows, lastIndex is 2, so dividers follow
            // indices 0 and 1 and none follows the last row.
            if (idx < section.rows.lastIndex) {
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = SysaTraColors.border.copy(alpha = 0.35f),
                )
            }
        }
    }
}

// Hint on how to delete entries, shown while delete mode is off.
@Composable
internal fun LazyItemScope.PublishHistoryDeleteHint(
    isDeleteMode: MutableState<Boolean>,
    state: State<PublishHistoryTabUiState>,
) {
    // The hint is not composed at all in delete mode. Otherwise its text depends on the segment,
    // with one string for drafts and another for every other segment.
    if (!isDeleteMode.value) {
        Text(
            text =
                if (state.value.segment == PublishTabSegment.DRAFTS) {
                    stringResource(PublishHistoryCopy.draftsDeleteHintRes())
                } else {
                    stringResource(PublishHistoryCopy.publishedDeleteHintRes())
                },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            textAlign = TextAlign.Center,
            color = SysaTraColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Derives the badge, date header, title and subtitle from the snapshot first, then lays them out.
 * Clicks go to onClick only when enabled is true.
 */
@Composable
internal fun PublishHistoryUnifiedRow(
    snapshot: PublishHistoryRowSnapshot,
    segment: PublishTabSegment,
    showChevron: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The policy may return null, in which case no badge surface is drawn.
    val badge = PublishHistoryRowBadgePolicy.badge(
        snapshot.kind,
        snapshot.previewChannel,
        snapshot.platform,
        snapshot.photoCount,
        snapshot.genre,
    )

    // Uses the default locale's medium date style. A null headerDateMillis gives an empty string,
    // which later skips the date Text.
    val header = snapshot.headerDateMillis?.let { millis ->
        DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(millis))
    }.orEmpty()

    // Raw Resources are taken from the context because the subtitle helpers take Resources rather
    // than reading string resources in composition.
    val resources = LocalContext.current.resources
    val rawTitle = snapshot.titlePreview
    // An empty title preview falls back to an untitled string chosen by row kind.
    val title = if (rawTitle.isNotEmpty()) {
        rawTitle
    } else {
        when (snapshot.kind) {
            PublishHistoryRowSnapshot.Kind.LONGFORM -> stringResource(LongformArticleCopy.untitledRes())
            PublishHistoryRowSnapshot.Kind.SHORT_POST -> stringResource(CaptionPublishHistoryCopy.untitledRes())
        }
    }

    val subtitle = when (snapshot.kind) {
        PublishHistoryRowSnapshot.Kind.SHORT_POST ->
            CaptionPublishHistoryCopy.rowSubtitle(resources, snapshot.photoCount, snapshot.generationBatchCount)
        // Longform drafts show an expiry built from expiresAtISO, which becomes an empty string
        // when the row has no longform item. Published longform rows use only the photo count.
        PublishHistoryRowSnapshot.Kind.LONGFORM -> when (segment) {
            PublishTabSegment.DRAFTS ->
                LongformArticleCopy.draftListSubtitle(
                    resources,
                    snapshot.photoCount,
                    snapshot.longformItem?.expiresAtISO.orEmpty(),
                )
            PublishTabSegment.PUBLISHED ->
                PublishHistoryCopy.rowSubtitlePublishedLongform(resources, snapshot.photoCount)
        }
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.weight(1f),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The badge, "current" marker and paid chip are grouped on the left, while
                // SpaceBetween pushes the date to the right edge.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    badge?.let { b ->
                        Surface(
                            shape = RoundedCornerShape(50),
                            color = PublishHistoryRowBadgePolicy.badgeBackgroundColor(b),
                        ) {
                            PublishHistoryUnifiedRowBadge(b)
                        }
                    }
                    if (snapshot.isCurrent) {
                        Surface(shape = RoundedCornerShape(50), color = SysaTraColors.primary.copy(alpha = 0.12f)) {
                            Text(
                                stringResource(PublishHistoryCopy.currentBadgeRes()),
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = SysaTraColors.primary,
                            )
                        }
                    }
                    // The paid chip receives the credit count from the snapshot.
                    if (snapshot.isPaid) {
                        DraftPaidBadgeChip(snapshot.creditsPaid)
                    }
                }
                if (header.isNotEmpty()) {
                    Text(
                        text = header,
                        style = MaterialTheme.typography.bodySmall,
                        color = SysaTraColors.textSecondary,
                    )
                }
            }

            // Long titles are capped at two lines and end with an ellipsis.
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                color = SysaTraColors.textPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )

            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary,
            )
        }
        if (showChevron) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = SysaTraColors.textSecondary.copy(alpha = 0.6f),
            )
        }
    }
}

// Top-level declarations of the history tab screen: the badge label drawn in a unified
// history row and small helpers that read and write the screen's state holders.

@Composable
private fun PublishHistoryUnifiedRowBadge(
    badge: PublishHistoryRowBadgePolicy.Badge
) {
    // The label text and content color both come from PublishHistoryRowBadgePolicy, matching the
    // background color that the caller takes from the same policy.
    Text(
        text = stringResource(PublishHistoryRowBadgePolicy.badgeLabelRes(badge)),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = PublishHistoryRowBadgePolicy.badgeContentColor(badge),
        style = MaterialTheme.typography.labelSmall.copy(
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 13.sp
        )
    )
}

/**
 * Reading value inside a composable registers a read, so the calling composable recomposes when
 * the UI state changes.
 */
private fun readUiState(state: State<PublishHistoryTabUiState>): PublishHistoryTabUiState = state.value

private fun readTextState(state: State<String>): String = state.value

/**
 * Passing null clears the pending deletion.
 */
internal fun setPendingDeletion(
    state: MutableState<PublishHistoryPendingDeletion?>,
    deletion: PublishHistoryPendingDeletion?
) {
    state.value = deletion
}

private fun setKeyword(state: MutableState<String>, keyword: String) {
    state.value = keyword
}

/**
 * Replaces the whole set at once rather than changing it in place. Every write to the selection
 * here goes through a new set object.
 */
internal fun setSelectedIds(state: MutableState<Set<String>>, ids: Set<String>) {
    state.value = ids
}
