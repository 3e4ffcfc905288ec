/*
 * Shows the photos found for one or more event albums and lets the user choose which ones to add.
 * It merges every cohort's assets into one list deduplicated by local id, and starts with all of
 * them selected and none skipped. Selection and skip state are keyed by id and shared by every
 * tile, so a photo that appears in two cohorts changes in both at once. On confirm, each cohort's
 * ids are sorted into three groups: selected, skipped, and deferred for the rest. The suspend
 * callback then runs in the sheet's coroutine scope, and isConfirming locks dismissal and both
 * buttons.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.shared.AlbumPreviewConfirmation
import com.sysatra.feature.shared.EventAlbumPreviewRequest
import kotlinx.coroutines.launch

/**
 * Preview of the photos auto-collect found for one or more event albums. Every photo starts
 * selected; a tapped-off photo is deferred (asked again later) and a skipped one is left out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EventAlbumAutoCollectPreviewSheet(
    request: EventAlbumPreviewRequest,
    onConfirm: suspend (List<AlbumPreviewConfirmation>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Assets are deduplicated across cohorts. For example, cohorts A with assets 1 and 2 and B
    // with assets 2 and 3 give assets 1, 2 and 3.
    val assets = remember(request) { request.cohorts.flatMap { it.assets }.distinctBy { it.localAssetId } }
    // Keyed on the request, so a new request starts over with every photo selected. In the example
    // above, that is {1, 2, 3}.
    val selectedIds = remember(request) { mutableStateOf(assets.map { it.localAssetId }.toSet()) }
    val skippedIds = remember(request) { mutableStateOf(emptySet<String>()) }
    // This flag is not keyed on the request, so it survives a request change while the sheet stays
    // composed.
    val isConfirming = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // More than one cohort switches the sheet to aggregate titles and per-album headers.
    val aggregate = request.cohorts.size > 1
    // The label counts distinct ids. With three selected and one skipped, the title is built from
    // 3 and 1.
    val confirmTitle = EventAlbumCopy.previewConfirmAddTitle(selectedIds.value.size, skippedIds.value.size)

    // Dismissal is ignored while confirming. Skipping the partially expanded state opens the sheet
    // at full height.
    ModalBottomSheet(
        onDismissRequest = { if (!isConfirming.value) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = SysaTraColors.background,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringResource(
                    if (aggregate) EventAlbumCopy.previewAggregateTitleRes() else EventAlbumCopy.previewTitleRes(),
                ),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = stringResource(
                    if (aggregate) EventAlbumCopy.previewAggregateSubtitleRes() else EventAlbumCopy.previewSubtitleRes(),
                ),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary,
            )
            // The grid uses three columns and is capped at 480dp, so the buttons below stay in the
            // sheet.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Each cohort adds a header only in aggregate mode. The header key uses the album
                // id.
                request.cohorts.forEach { cohort ->
                    if (aggregate) {
                        item(key = "title-${cohort.albumId}", span = { GridItemSpan(maxLineSpan) }) {
                            Text(
                                text = cohort.albumTitle.ifBlank { stringResource(EventAlbumCopy.previewUntitledRes()) },
                                style = MaterialTheme.typography.labelLarge,
                                modifier = Modifier.padding(top = 8.dp),
                            )
                        }
                    }
                    // Each cohort gets its own tile renderer over its own assets, but every
                    // renderer shares the same selection, skip and confirming state.
                    val tile = EventAlbumAutoCollectGridItem(cohort.assets, selectedIds, skippedIds, isConfirming)
                    // The key combines the album id and the asset id, because one asset can appear
                    // under several cohorts.
                    items(cohort.assets.size, key = { "${cohort.albumId}-${cohort.assets[it].localAssetId}" }) { index ->
                        tile(this, index)
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Later closes the sheet without confirming, so nothing is sent to onConfirm.
                TextButton(
                    onClick = onDismiss,
                    enabled = !isConfirming.value,
                    modifier = Modifier.weight(1f),
                    content = ComposableSingletonsEventAlbumAutoCollectPreviewSheetKt.previewLaterButtonText,
                )
                // The flag is set before building confirmations, which disables both buttons at
                // once. For ids 1, 2 and 3, with {1} selected and {3} skipped, the cohort gets
                // selected [1], unselected [3] and deferred [2].
                Button(
                    onClick = {
                        isConfirming.value = true
                        val confirmations = request.cohorts.map { cohort ->
                            val ids = cohort.assets.map { it.localAssetId }
                            // The lists keep the cohort's asset order. An asset shared by two
                            // cohorts appears in the confirmation for each of them.
                            AlbumPreviewConfirmation(
                                albumId = cohort.albumId,
                                selectedIds = ids.filter { it in selectedIds.value },
                                unselectedIds = ids.filter { it in skippedIds.value },
                                deferredIds = ids.filter { it !in selectedIds.value && it !in skippedIds.value },
                            )
                        }
                        scope.launch { confirmEventAlbumPreview(onConfirm, confirmations, onDismiss, isConfirming) }
                    },
                    enabled = !isConfirming.value,
                    modifier = Modifier.weight(1f),
                ) {
                    // While confirming, the label switches to the confirming text in place of the
                    // counted title.
                    Text(
                        if (isConfirming.value) {
                            stringResource(EventAlbumCopy.previewConfirmingRes())
                        } else {
                            // The counted title's resource id and arguments are formatted
                            // together.
                            formatAlbumsRes(confirmTitle.id, confirmTitle.args)
                        },
                    )
                }
            }
        }
    }
}
