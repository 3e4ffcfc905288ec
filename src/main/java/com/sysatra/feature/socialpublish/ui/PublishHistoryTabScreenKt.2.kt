package com.sysatra.feature.socialpublish.ui

import android.content.res.Resources
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.PublishHistoryCopy
import com.sysatra.feature.socialpublish.domain.PublishHistoryMonthSection
import com.sysatra.feature.socialpublish.domain.PublishHistoryRowSnapshot
import com.sysatra.feature.socialpublish.domain.PublishTabSegment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Lays out the history rows of one month section, separated by dividers. In delete mode a click
// toggles the row's selection; otherwise it opens the draft, the published post or the article.
@Composable
private fun PublishHistoryRowsColumn(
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
    searchQuery: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    pendingDeletion: MutableState<PublishHistoryPendingDeletion?>,
) {
    Column {
        section.rows.forEachIndexed { idx, row ->
            PublishHistorySwipeRow(
                row = row,
                segment = state.value.segment,
                enabled = !state.value.isOpeningDraft && !isDeleteMode.value,
                isDeleteMode = isDeleteMode.value,
                selected = row.id in selectedIds.value,
                query = searchQuery.value,
                onQueryChange = { searchQuery.value = it },
                onClick = {
                    if (isDeleteMode.value) {
                        // Assigns a new set instead of mutating the old one, so the state holder
                        // sees a changed value and the row's selected flag recomposes. Tapping a
                        // selected row removes it; tapping an unselected row adds it.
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
                                    PublishTabSegment.DRAFTS -> {
                                        // A draft row without a session id does nothing on click.
                                        row.shortPostSessionId?.let { sid ->
                                            model.openShortPostDraft(sid) { payload ->
                                                if (payload == null) {
                                                    // A null payload means the draft could not be
                                                    // opened. The snackbar is launched in the scope
                                                    // because the click callback is not a coroutine.
                                                    scope.launch { showResumeFailure(snackbarHostState, resources) }
                                                } else {
                                                    // Navigation happens only after the draft has
                                                    // loaded, so the resume screen is never opened for a
                                                    // draft that failed.
                                                    onResumeShortPost(sid)
                                                }
                                            }
                                        }
                                    }
                                    // Published posts are opened by session id directly, without
                                    // loading a draft first.
                                    PublishTabSegment.PUBLISHED -> row.shortPostSessionId?.let { sid -> onPublishedShortPostClick(sid) }
                                }
                            // Longform rows without an item or token ignore the click.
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
                        PublishHistoryRowSnapshot.Kind.SHORT_POST ->
                            row.shortPostSessionId?.let { sid ->
                                model.session(sid)?.let { pendingDeletion.value = PublishHistoryPendingDeletion.ShortPost(it) }
                            }
                        PublishHistoryRowSnapshot.Kind.LONGFORM ->
                            row.longformItem?.let { pendingDeletion.value = PublishHistoryPendingDeletion.Longform(it) }
                    }
                },
            )
            // Dividers go only between rows: three rows get two dividers, one row gets none, and
            // an empty section draws nothing.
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
private fun LazyItemScope.PublishHistoryDeleteHint(
    isDeleteMode: MutableState<Boolean>,
    state: State<PublishHistoryTabUiState>,
) {
    // The hint is hidden in delete mode, while rows are being selected.
    if (!isDeleteMode.value) {
        Text(
            text =
                if (state.value.segment == PublishTabSegment.DRAFTS) {
                    // Any segment other than drafts falls through to the published hint.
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
