/*
 * Renders a timeline card that opens a screenshot clean-up flow, and the bottom sheet that runs
 * that flow batch by batch. TimelineScreenshotCleanSheet keeps one ScreenshotCleanSession in
 * Compose state and replaces it with whatever each toggle or commitBatch call returns. The batch
 * grid, the full-screen preview dialog and the completion view all read that one session. Deleting
 * is left to the caller: confirming a batch sends numeric ids to onRequestDelete, and ids that
 * come back through lastDeletedIds are committed before onConsumeDeletedIds is called. While
 * isBusy is true the sheet cannot be closed, and every exit goes through one routine that reports
 * the deleted count at most once.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.ZoomIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.common.PhotoGridThumbnail

/**
 * Only the pill-shaped action calls onStart; the outer Surface has no click handler, so tapping
 * the icon or the text does nothing.
 */
@Composable
fun TimelineScreenshotCleanCard(modifier: Modifier = Modifier, onStart: () -> Unit) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = SysaTraColors.surface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(imageVector = Icons.Outlined.Delete, contentDescription = null, tint = SysaTraColors.primary)
            // weight(1f) gives the text column all the width left between the icon and the pill,
            // and maxLines = 1 on both texts keeps the card two lines tall.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(id = ScreenshotCleanCopy.cardTitleRes()),
                    color = SysaTraColors.textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
                Text(
                    text = stringResource(id = ScreenshotCleanCopy.cardBodyRes()),
                    color = SysaTraColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                )
            }
            Surface(
                onClick = onStart,
                shape = RoundedCornerShape(50),
                color = SysaTraColors.primary,
            ) {
                Text(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                    text = stringResource(id = ScreenshotCleanCopy.cardActionRes()),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Owns the clean-up session for as long as the sheet is in composition. Selection changes stay
 * local, and actual deletion round-trips through the caller: onRequestDelete goes out,
 * lastDeletedIds comes back, and onConsumeDeletedIds acknowledges it. isBusy and errorMessage are
 * driven from outside, and the sheet only reacts to them.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun TimelineScreenshotCleanSheet(
    photos: List<TimelinePhoto>,
    publishedIds: Set<String>,
    isBusy: Boolean,
    errorMessage: String?,
    lastDeletedIds: List<Long>?,
    onRequestDelete: (List<Long>) -> Unit,
    onConsumeDeletedIds: () -> Unit,
    onCompleted: (Int) -> Unit,
    onDismissError: () -> Unit,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no key, so the items are built from photos once, on first composition; later
    // photos values do not rebuild the list or the session.
    val items = remember { ScreenshotCleanSource.items(photos) }
    // The session is replaced rather than changed in place: every toggle or commit assigns the
    // returned value back, which triggers recomposition of the grid, the preview and the branch
    // choice below.
    var session by remember { mutableStateOf(ScreenshotCleanSession.create(items, 24)) }
    // didCompleteFlow is set only right after a commit that leaves the session complete, so the
    // completion view never appears before at least one batch has been committed or skipped.
    var didCompleteFlow by remember { mutableStateOf(false) }
    // Guards onCompleted so that repeated exits, such as pressing Done and then a dismiss request,
    // report the count only once.
    var reportedCompletion by remember { mutableStateOf(false) }
    var previewId by remember { mutableStateOf<String?>(null) }
    // The sheet state's confirmValueChange lambda is captured once by
    // rememberModalBottomSheetState, so it reads this updated state instead of the isBusy
    // parameter, which would stay frozen at its first value.
    val currentIsBusy by rememberUpdatedState(isBusy)

    // Keyed on lastDeletedIds, so it restarts whenever the caller hands over a new unequal list.
    // Because keys are compared by equality, an equal list delivered again does not commit twice.
    LaunchedEffect(lastDeletedIds) {
        // A null value means nothing is waiting to be applied, so the effect ends without touching
        // the session.
        val ids = lastDeletedIds ?: return@LaunchedEffect
        // Ids arrive as Long but the session works with String localIds, so each id is converted
        // before commitBatch; for example, [17, 42] becomes ["17", "42"].
        session = session.commitBatch(ids.map { it.toString() })
        if (session.isComplete) didCompleteFlow = true
        // The caller is notified only after the commit and the completion check, so the session
        // already reflects the deletion when the caller reacts.
        onConsumeDeletedIds()
    }

    // Every exit path (Cancel, Done and a non-busy dismiss request) uses this routine. onCompleted
    // fires only if something was deleted and has not yet been reported, while onDismiss fires on
    // every call.
    fun reportAndDismiss() {
        if (!reportedCompletion && session.deletedIds.isNotEmpty()) {
            reportedCompletion = true
            onCompleted(session.deletedIds.size)
        }
        onDismiss()
    }

    // skipPartiallyExpanded opens the sheet straight to full height. confirmValueChange accepts
    // every target except Hidden, and accepts Hidden only when not busy, so a swipe-down during
    // deletion snaps back. onDismissRequest applies the same isBusy check.
    ModalBottomSheet(
        onDismissRequest = { if (!isBusy) reportAndDismiss() },
        containerColor = SysaTraColors.background,
        sheetState = rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
            confirmValueChange = { it != SheetValue.Hidden || !currentIsBusy },
        ),
    ) {
        // 0.94 of the available height leaves a strip of the screen above the sheet visible, and
        // navigationBarsPadding keeps the confirm button clear of the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.94f)
                .navigationBarsPadding(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Disabled while busy, which matches the sheet's refusal to hide, so no exit path
                // is open during a deletion.
                TextButton(onClick = ::reportAndDismiss, enabled = !isBusy) {
                    Text(stringResource(id = com.sysatra.feature.common.R.string.common_cancel))
                }
                Text(
                    modifier = Modifier.weight(1f),
                    text = stringResource(id = ScreenshotCleanCopy.sheetTitleRes()),
                    color = SysaTraColors.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // A fixed 64 dp box on the trailing side; the weighted title fills whatever width
                // is left between it and the Cancel button.
                Box(modifier = Modifier.size(64.dp))
            }
            // Branch order matters: completion is checked first and needs both flags. A session
            // that is complete but has not yet been through a commit here falls through to the
            // empty view when its current batch is empty.
            if (didCompleteFlow && session.isComplete) {
                ScreenshotCleanCompleteView(count = session.deletedIds.size, onDone = ::reportAndDismiss)
            } else if (session.currentBatch.isEmpty()) {
                ScreenshotCleanEmptyView()
            } else {
                // Toggles replace the session directly, preview only records which item to open,
                // and confirm either skips the batch locally or hands the ids to the caller.
                ScreenshotCleanBatchView(
                    session = session,
                    publishedIds = publishedIds,
                    isBusy = isBusy,
                    onToggle = { session = session.toggle(it) },
                    onPreview = { previewId = it },
                    onConfirm = {
                        val ids = session.batchDeletable.mapNotNull { it.toLongOrNull() }
                        if (ids.isEmpty()) {
                            // With nothing to delete, the batch is committed locally with no ids
                            // and onRequestDelete is never called, so no busy round-trip happens
                            // for a skipped batch.
                            session = session.commitBatch(emptyList())
                            if (session.isComplete) didCompleteFlow = true
                        } else {
                            // The commit for this path happens later, in the LaunchedEffect, once
                            // the caller returns the ids through lastDeletedIds.
                            onRequestDelete(ids)
                        }
                    },
                )
            }
        }
    }

    // The dialog is shown while previewId is non-null and shows the current batch; toggling inside
    // it updates the same session that the grid reads, so both stay in sync.
    previewId?.let { focusId ->
        ScreenshotCleanPreviewDialog(
            list = session.currentBatch,
            previewId = focusId,
            deselectedIds = session.deselectedIds,
            badgedIds = publishedIds,
            onToggle = { session = session.toggle(it) },
            onDismiss = { previewId = null },
        )
    }

    // Shown while the caller supplies a message; retrying and dismissing are left entirely to the
    // caller's callbacks, and the sheet state is not touched here.
    errorMessage?.let { message ->
        AlertDialog(
            onDismissRequest = onDismissError,
            confirmButton = {
                TextButton(onClick = onRetry) {
                    Text(stringResource(id = R.string.duplicate_clean_retry))
                }
            },
            dismissButton = {
                TextButton(onClick = onDismissError) {
                    Text(stringResource(id = R.string.duplicate_clean_close))
                }
            },
            title = { Text(stringResource(id = R.string.duplicate_clean_error_title)) },
            text = { Text(message) },
        )
    }
}

/**
 * Header, four-column grid and confirm button for the current batch. It only reads the session and
 * reports user actions upward through the callbacks.
 */
@Composable
private fun ScreenshotCleanBatchView(
    session: ScreenshotCleanSession,
    publishedIds: Set<String>,
    isBusy: Boolean,
    onToggle: (String) -> Unit,
    onPreview: (String) -> Unit,
    onConfirm: () -> Unit,
) {
    val batch = session.currentBatch
    // Counts the batch items that carry the published badge; the note below appears only when this
    // count is above zero.
    val protected = batch.count { it.localId in publishedIds }

    Column(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // completedBatchCount is zero-based, so adding 1 gives the current batch its 1-based
            // number; after two committed batches the header shows 3.
            Text(
                text = stringResource(
                    id = ScreenshotCleanCopy.sheetProgressRes(),
                    session.completedBatchCount + 1,
                    session.remainingAfterCurrent,
                ),
                color = SysaTraColors.textPrimary,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
            )
            if (protected > 0) {
                Text(
                    text = stringResource(id = ScreenshotCleanCopy.protectedNoteRes(), protected),
                    color = SysaTraColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                text = stringResource(id = ScreenshotCleanCopy.recentlyDeletedNoteRes()),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Box(modifier = Modifier.weight(1f)) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying cells by localId keeps each cell's identity stable when the selection
                // changes. Items count as selected by default: a cell is unselected only if its id
                // is in deselectedIds.
                items(session.currentBatch, key = { it.localId }) { item ->
                    ScreenshotCleanThumbnailCell(
                        item = item,
                        selected = item.localId !in session.deselectedIds,
                        published = item.localId in publishedIds,
                        onClick = { onToggle(item.localId) },
                        onZoom = { onPreview(item.localId) },
                    )
                }
            }
            // Drawn after the grid inside the same Box, so the translucent 0.55 alpha layer and
            // the progress pill sit on top of the thumbnails while a deletion runs.
            if (isBusy) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(SysaTraColors.background.copy(alpha = 0.55f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Surface(shape = RoundedCornerShape(50), color = SysaTraColors.surface) {
                        Row(
                            modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                                color = SysaTraColors.primary,
                            )
                            Text(
                                text = stringResource(id = ScreenshotCleanCopy.deletingRes()),
                                color = SysaTraColors.textPrimary,
                            )
                        }
                    }
                }
            }
        }
        // The label follows batchDeletable: "skip" when it is empty, otherwise the confirm text
        // with its size, for example 7 selected items give the count 7.
        val text = if (session.batchDeletable.isEmpty()) {
            stringResource(id = ScreenshotCleanCopy.skipBatchRes())
        } else {
            stringResource(id = ScreenshotCleanCopy.confirmRes(), session.batchDeletable.size)
        }
        // Receives !isBusy as its third argument, so the button's state follows the same busy flag
        // that locks the sheet.
        SysaTraPrimaryButton(
            onConfirm,
            Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            !isBusy,
            48,
        ) {
            Text(text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * One square thumbnail. Tapping the tile calls onClick, and the bottom-end zoom circle has its own
 * clickable; as the inner handler it takes taps on that circle, so zooming does not also toggle
 * the selection.
 */
@Composable
internal fun ScreenshotCleanThumbnailCell(
    item: ScreenshotCleanItem,
    selected: Boolean,
    published: Boolean,
    onClick: () -> Unit,
    onZoom: () -> Unit,
) {
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
    ) {
        PhotoGridThumbnail(
            uri = item.uri,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
        )
        // Unselected tiles get a light 12% black dim, and the corner icon changes to a white empty
        // circle, so deselection is visible in two ways.
        if (!selected) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.12f)),
            )
        }
        // This is the only icon on the tile with a contentDescription, so accessibility services
        // announce the published state and nothing else.
        if (published) {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.Send,
                contentDescription = stringResource(id = ScreenshotCleanCopy.badgePublishedRes()),
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(6.dp)
                    .size(18.dp)
                    .background(SysaTraColors.primary, CircleShape)
                    .padding(2.dp),
                tint = Color.White,
            )
        }
        Icon(
            imageVector = if (selected) Icons.Outlined.CheckCircle else Icons.Outlined.Circle,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(6.dp)
                .size(22.dp),
            tint = if (selected) SysaTraColors.primary else Color.White,
        )
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(6.dp)
                .size(30.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.45f))
                .clickable(onClick = onZoom),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Outlined.ZoomIn,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color.White,
            )
        }
    }
}

@Composable
private fun ScreenshotCleanEmptyView() {
    // Centred message shown when the session has no current batch to show.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(stringResource(id = ScreenshotCleanCopy.emptyRes()), color = SysaTraColors.textSecondary)
    }
}

/**
 * Shows the total deleted count; onDone is wired to the sheet's report-and-dismiss routine, so
 * Done both reports and closes.
 */
@Composable
private fun ScreenshotCleanCompleteView(count: Int, onDone: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            text = stringResource(id = ScreenshotCleanCopy.completeTitleRes()),
            color = SysaTraColors.textPrimary,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            modifier = Modifier.padding(top = 8.dp, bottom = 20.dp),
            text = stringResource(id = ScreenshotCleanCopy.completeBodyRes(), count),
            color = SysaTraColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
        SysaTraPrimaryButton(onDone, Modifier, true, 48, false) {
            Text(stringResource(id = ScreenshotCleanCopy.doneRes()))
        }
    }
}

/**
 * Full-screen pager over the current batch, opened at the tapped item. Its select or deselect
 * button calls the same toggle as the grid, so labels reflect deselectedIds passed in from the
 * session.
 */
@Composable
private fun ScreenshotCleanPreviewDialog(
    list: List<ScreenshotCleanItem>,
    previewId: String,
    deselectedIds: Set<String>,
    badgedIds: Set<String>,
    onToggle: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // indexOfFirst returns -1 when previewId is not in the list, and coerceAtLeast(0) turns that
    // into the first page instead of an invalid index.
    val initialPage = list.indexOfFirst { it.localId == previewId }.coerceAtLeast(0)
    // initialPage is applied only when the pager state is first created, while the page-count
    // lambda reads list.size each time, so the page count follows changes to the batch.
    val pager = rememberPagerState(initialPage = initialPage) { list.size }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
                AsyncImage(
                    modifier = Modifier.fillMaxSize(),
                    model = list[page].uri,
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                )
            }
            IconButton(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp),
                onClick = onDismiss,
            ) {
                Icon(Icons.Outlined.Close, contentDescription = null, tint = Color.White)
            }
            // getOrNull hides the info panel if currentPage is past the end of the list, for
            // example when the batch has become shorter while the dialog was open.
            list.getOrNull(pager.currentPage)?.let { item ->
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.45f))
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Page indexes are zero-based, so page 0 of 12 is shown as position 1 of 12.
                    Text(
                        text = ScreenshotCleanCopy.previewPosition(pager.currentPage + 1, list.size),
                        color = Color.White,
                    )
                    val meta = ScreenshotCleanMetaText.combined(item.sortDateMillis, item.pixelWidth, item.pixelHeight)
                    // The meta line is left out when the combined date and size text comes back
                    // blank.
                    if (meta.isNotBlank()) {
                        Text(text = meta, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
                    }
                    if (item.localId in badgedIds) {
                        Text(
                            text = stringResource(id = ScreenshotCleanCopy.badgePublishedRes()),
                            color = SysaTraColors.accent,
                            fontSize = 13.sp,
                        )
                    }
                    // Follows the same rule as the grid: an item is selected unless its id is in
                    // deselectedIds, and the button label offers the opposite action.
                    val selected = item.localId !in deselectedIds
                    TextButton(onClick = { onToggle(item.localId) }) {
                        Text(
                            text = if (selected) {
                                stringResource(id = ScreenshotCleanCopy.previewDeselectRes())
                            } else {
                                stringResource(id = ScreenshotCleanCopy.previewSelectRes())
                            },
                            color = Color.White,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}
