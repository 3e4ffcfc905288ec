package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.PublishHistoryCopy
import kotlinx.coroutines.CoroutineScope

// Pull-to-refresh content: longform error notice, month headers and cards, loading footer and delete hint.
@Composable
private fun BoxScope.PublishHistoryTabScreenContent(
    state: State<PublishHistoryTabUiState>,
    viewModel: PublishHistoryTabViewModel,
    scope: CoroutineScope,
    resources: android.content.res.Resources,
    onOpenConnectAccounts: (String) -> Unit,
    onOpenHistoryDetail: (String) -> Unit,
    onOpenVideoPlayback: (String) -> Unit,
    showFirstTimeLongDeleteHint: MutableState<Boolean>,
    pendingLongDeleteAction: MutableState<DeleteTimeTabAction?>,
    showSingleDeleteConfirm: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    pendingSingleDeleteRecord: MutableState<PublishHistoryRecord?>,
) {
    // Every item carries a string key, and Compose requires keys to be unique across the whole
    // list. A repeated section id would fail at runtime.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // This item is emitted only while longformLoadError is non-null. It comes first, so the
        // notice sits above all month sections.
        state.value.longformLoadError?.let { reason ->
            item(key = "longform_error") {
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        text = longformNoticeText(reason),
                        color = SysaTraColors.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        text = androidx.compose.ui.res.stringResource(PublishHistoryCopy.longformLoadPartialHintRes()),
                        color = SysaTraColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Retry calls loadFirstLongformPage, which starts again from the first page
                    // rather than continuing from the last one loaded.
                    TextButton(onClick = viewModel::loadFirstLongformPage) { Text("重试") }
                }
            }
        }

        state.value.sections.forEach { section ->
            item(key = "header_${section.id}") {
                Text(
                    text = section.title,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelLarge,
                    color = SysaTraColors.textSecondary,
                )
            }
            // The "header_" and "card_" prefixes stop a section's two items from colliding, since
            // both are built from the same section.id. The whole month goes into this one card
            // item, so its records are not laid out lazily one by one.
            item(key = "card_${section.id}") {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = SysaTraColors.surface,
                ) {
                    // The MutableState holders are the caller's single instances, shared by every
                    // card. Only one delete confirmation or long-delete action is pending at a
                    // time, whichever card set it.
                    publishHistoryMonthCardContent(
                        section = section,
                        state = state,
                        viewModel = viewModel,
                        scope = scope,
                        resources = resources,
                        onOpenConnectAccounts = onOpenConnectAccounts,
                        onOpenHistoryDetail = onOpenHistoryDetail,
                        onOpenVideoPlayback = onOpenVideoPlayback,
                        showFirstTimeLongDeleteHint = showFirstTimeLongDeleteHint,
                        pendingLongDeleteAction = pendingLongDeleteAction,
                        showSingleDeleteConfirm = showSingleDeleteConfirm,
                        snackbarHostState = snackbarHostState,
                        pendingSingleDeleteRecord = pendingSingleDeleteRecord,
                    )
                }
            }
        }
        // The footer follows the sections, so the spinner shows at the bottom while the flag is
        // true.
        if (state.value.showsLongformLoadingFooter) {
            item(key = "longform_loading") {
                androidx.compose.foundation.layout.Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 16.dp),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.dp) }
            }
        }
        // The hint item is always emitted and always last, even when there are no sections.
        item(key = "delete_hint") {
            publishHistoryDeleteHint(showFirstTimeLongDeleteHint, state)
        }
    }
}
