/*
 * Renders the original-request inbox as a scaffold with a refresh action, a bar while refreshing,
 * the save banner and a three-tab row; the selected tab picks which of the pending, history or
 * sent lists fills the LazyColumn. Rows come from OriginalRequestItemContent, which is handed two
 * mutable holders: a non-null request in one opens the partial approve sheet, and a non-null id in
 * the other opens the reject reason dialog. Both overlays are drawn after the Scaffold. onApprove
 * and onReject are called only from those overlays, after each clears its holder.
 */
package com.sysatra.feature.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import com.sysatra.core.model.OriginalRequestDto
import com.sysatra.core.model.OriginalRequestScope
import com.sysatra.core.model.OriginalRequestStatus
import com.sysatra.feature.common.PhotoGridThumbnail

/**
 * Original-request inbox: requests received (pending and handled) and sent, one tab each, with the
 * saveable-originals banner on top. Approving opens the partial approve sheet, rejecting asks for
 * a reason.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OriginalRequestInboxScreen(
    pending: List<OriginalRequestDto>,
    history: List<OriginalRequestDto>,
    sent: List<OriginalRequestDto>,
    isRefreshing: Boolean,
    onNavigateBack: () -> Unit,
    onRefresh: () -> Unit,
    onApprove: (requestId: String, approvedPhotoIds: List<String>) -> Unit,
    onReject: (requestId: String, reason: String) -> Unit,
    onCancelRequest: (requestId: String) -> Unit,
    onSaveToLocal: (requestId: String) -> Unit,
    onRetryUpload: (requestId: String) -> Unit,
    onClose: (() -> Unit)? = null,
    saveProgress: Map<String, OriginalDownloadProgressStore.RequestSaveProgress> = emptyMap(),
    thumbsViewModel: OriginalRequestThumbsViewModel = hiltViewModel(),
) {
    // Kept across configuration changes by rememberSaveable, unlike the two overlay holders below,
    // which use plain remember and start empty again when the screen is recreated.
    var selectedTab by rememberSaveable { mutableStateOf(InboxTab.Pending) }
    // The request whose partial approve sheet is open; null means no sheet.
    val partialApproveRequest = remember { mutableStateOf<OriginalRequestDto?>(null) }
    // The request id waiting for a reject reason; null means no dialog.
    val rejectTargetId = remember { mutableStateOf<String?>(null) }
    // Thumbnail refs keyed by request id, collected only while the lifecycle is at least started.
    val thumbs = thumbsViewModel.thumbsByRequestId.collectAsStateWithLifecycle()
    // Recomputed only when the thumbs map changes. Each request's refs are reduced to their
    // non-null uris, so [a, null, b] becomes the uris of a and b for the card strip.
    val thumbUris = remember {
        derivedStateOf { thumbs.value.mapValues { (_, refs) -> refs.mapNotNull { it?.uri } } }
    }
    // Restarts whenever any of the three lists changes and prefetches every request in pending,
    // history, sent order. A request found in two lists appears twice in that input.
    LaunchedEffect(pending, history, sent) {
        thumbsViewModel.prefetch(pending + history + sent)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(OriginalRequestCopy.inboxTitleRes())) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.shared_back))
                    }
                },
                actions = {
                    TextButton(onClick = onRefresh, enabled = !isRefreshing) {
                        // Refresh is disabled while a refresh is running, so this button can't
                        // start a second one.
                        Text(stringResource(OriginalRequestCopy.viewerRetryCtaRes()))
                    }
                    if (onClose != null) {
                        // The close button is drawn only when a close callback is supplied.
                        IconButton(onClick = onClose) {
                            Icon(Icons.Filled.Close, contentDescription = null)
                        }
                    }
                },
            )
        },
        containerColor = SysaTraColors.background,
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The bar is indeterminate and sits above the banner only while isRefreshing is true.
            if (isRefreshing) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = SysaTraColors.primary)
            }
            // The banner is composed on every tab. It hides its own card when there is nothing to
            // save, but it still hosts the consent sheet.
            SaveableOriginalsBanner(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            // The selected index is the enum ordinal and tabs are drawn in entries order. Both
            // therefore follow InboxTab's declaration order.
            TabRow(selectedTabIndex = selectedTab.ordinal, containerColor = SysaTraColors.background) {
                InboxTab.entries.forEach { tab ->
                    Tab(
                        selected = tab == selectedTab,
                        onClick = { selectedTab = tab },
                        text = { Text(stringResource(tab.labelRes)) },
                    )
                }
            }
            // Each tab shows exactly one of the three lists passed in; nothing is filtered here.
            val items = when (selectedTab) {
                InboxTab.Pending -> pending
                InboxTab.History -> history
                InboxTab.Sent -> sent
            }
            // An empty list for the chosen tab shows that tab's empty text instead of the list.
            if (items.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text(stringResource(selectedTab.emptyRes), color = SysaTraColors.textSecondary)
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Keys are request ids, so they must be unique within one tab's list because
                    // LazyColumn rejects duplicate keys. Stable keys also keep each row's state
                    // with its request when the list reorders.
                    items(
                        count = items.size,
                        key = { index -> items[index].requestId },
                        itemContent = OriginalRequestItemContent(
                            items = items,
                            tab = selectedTab,
                            saveProgress = saveProgress,
                            onCancelSent = onCancelRequest,
                            onSaveSentToPhotos = onSaveToLocal,
                            onRetryUpload = onRetryUpload,
                            thumbUris = thumbUris,
                            partialApproveRequest = partialApproveRequest,
                            rejectTargetId = rejectTargetId,
                        ),
                    )
                }
            }
        }
    }

    // The sheet gets that request's full ref list from thumbs, nulls included, not the uri list
    // the cards use. Confirm clears the holder before calling onApprove, so the sheet closes
    // whatever onApprove does next.
    partialApproveRequest.value?.let { request ->
        OriginalRequestPartialApproveSheet(
            request = request,
            thumbs = thumbs.value[request.requestId].orEmpty(),
            onDismiss = { partialApproveRequest.value = null },
            onConfirm = { approvedIds ->
                partialApproveRequest.value = null
                onApprove(request.requestId, approvedIds)
            },
        )
    }

    // Picking a reason clears the holder, then passes the held id and the reason code to onReject.
    // Dismissing only clears it, so nothing is rejected.
    rejectTargetId.value?.let { requestId ->
        RejectReasonDialog(
            onDismiss = { rejectTargetId.value = null },
            onReason = { reason ->
                rejectTargetId.value = null
                onReject(requestId, reason)
            },
        )
    }
}

@Composable
private fun RejectReasonDialog(onDismiss: () -> Unit, onReason: (String) -> Unit) {
    // There is no confirm button: tapping a reason row is the confirmation. The cancel button or a
    // tap outside calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(OriginalRequestCopy.rejectReasonTitleRes())) },
        text = {
            Column {
                // Each pair links a reason code, which is what onReason receives, to the string
                // resource shown on its button.
                listOf(
                    OriginalRequestCopy.REASON_PRIVACY to OriginalRequestCopy.rejectReasonPrivacyRes(),
                    OriginalRequestCopy.REASON_MISSING to OriginalRequestCopy.rejectReasonMissingRes(),
                    OriginalRequestCopy.REASON_BUSY to OriginalRequestCopy.rejectReasonBusyRes(),
                ).forEach { (reason, label) ->
                    TextButton(onClick = { onReason(reason) }, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(label))
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(OriginalRequestCopy.cancelRes())) }
        },
    )
}

/**
 * One request row: thumbnails, title, status hint, save progress and the actions its tab allows
 * (approve / reject received requests, cancel or save sent ones, retry a handled upload).
 */
@Composable
internal fun InboxRequestCard(
    item: OriginalRequestDto,
    tab: InboxTab,
    thumbUris: List<String>,
    saveStatus: OriginalDownloadProgressStore.RequestSaveProgress?,
    onApprove: () -> Unit,
    onReject: () -> Unit,
    onCancelSent: () -> Unit,
    onSaveToPhotos: () -> Unit,
    onRetryUpload: () -> Unit,
) {
    // The tab's kind selects the title wording and the status hint. The parsed status decides
    // which actions appear.
    val kind = tab.kind()
    val status = item.statusEnum()
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // At most MAX_CARD_THUMBS thumbnails are shown. With five uris the last two are
            // dropped; with none, the text column starts the row.
            thumbUris.take(MAX_CARD_THUMBS).forEach { uri ->
                Box(modifier = Modifier.size(48.dp).clip(RoundedCornerShape(6.dp))) {
                    PhotoGridThumbnail(uri = uri, contentDescription = null, modifier = Modifier.fillMaxSize())
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = inboxTitle(item, kind),
                    fontWeight = FontWeight.SemiBold,
                    color = SysaTraColors.textPrimary,
                )
                // The album title line is skipped when the title is null, empty or only
                // whitespace.
                item.albumTitle?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = SysaTraColors.textSecondary)
                }
                Text(
                    text = inboxStatusText(OriginalRequestInboxPresentation.statusHint(item, kind)),
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.textSecondary,
                )
            }
        }
        // This block appears only while a save for this request is running. The bar follows
        // progress.fraction, and completed and total are passed to the label string.
        saveStatus?.let { progress ->
            LinearProgressIndicator(
                progress = { progress.fraction },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                color = SysaTraColors.primary,
            )
            Text(
                text = stringResource(R.string.shared_original_inbox_save_progress, progress.completed, progress.total),
                style = MaterialTheme.typography.labelSmall,
                color = SysaTraColors.textSecondary,
            )
        }
        val actionModifier = Modifier.padding(top = 8.dp)
        when (tab) {
            // Received requests get reject and approve only while still PENDING. Once handled, the
            // row shows no actions in this tab.
            InboxTab.Pending -> if (status == OriginalRequestStatus.PENDING) {
                Row(modifier = actionModifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SysaTraSecondaryOutlinedButton(onClick = onReject, modifier = Modifier.weight(1f)) {
                        Text(stringResource(OriginalRequestCopy.rejectRes()))
                    }
                    SysaTraPrimaryButton(onClick = onApprove, modifier = Modifier.weight(1f)) {
                        Text(stringResource(OriginalRequestCopy.approveRes()))
                    }
                }
            }
            // Retry upload shows while the request is uploading, or when the request reports that
            // its unfulfillable photos can be retried.
            InboxTab.History -> if (status == OriginalRequestStatus.UPLOADING || item.canRetryUnfulfillablePhotos()) {
                SysaTraSecondaryOutlinedButton(onClick = onRetryUpload, modifier = actionModifier) {
                    Text(stringResource(OriginalRequestCopy.retryUploadRes()))
                }
            }
            // Branches are tried in order, so a pending sent request shows cancel and never save.
            InboxTab.Sent -> when {
                status == OriginalRequestStatus.PENDING ->
                    SysaTraSecondaryOutlinedButton(onClick = onCancelSent, modifier = actionModifier) {
                        Text(stringResource(OriginalRequestCopy.cancelRequestRes()))
                    }
                // Save appears only when no save is running for this request and the presentation
                // rules allow it for this kind.
                saveStatus == null && OriginalRequestInboxPresentation.showSaveToPhotos(item, kind) ->
                    SysaTraPrimaryButton(onClick = onSaveToPhotos, modifier = actionModifier) {
                        Text(stringResource(OriginalRequestCopy.saveToPhotosRes()))
                    }
            }
        }
    }
}

/**
 * Caps the thumbnails shown in one card row.
 */
private const val MAX_CARD_THUMBS = 3

@Composable
private fun inboxTitle(item: OriginalRequestDto, kind: OriginalRequestInboxKind): String {
    // Only the Sent kind uses the sent wording; every other kind gets the received wording.
    val sentTab = kind == OriginalRequestInboxKind.Sent
    val res = when (item.scopeEnum()) {
        OriginalRequestScope.SINGLE ->
            if (sentTab) R.string.shared_original_inbox_title_sent_single else R.string.shared_original_inbox_title_received_single
        OriginalRequestScope.BATCH ->
            if (sentTab) R.string.shared_original_inbox_title_sent_batch else R.string.shared_original_inbox_title_received_batch
        OriginalRequestScope.ALBUM ->
            if (sentTab) R.string.shared_original_inbox_title_sent_album else R.string.shared_original_inbox_title_received_album
    }
    // All six resources get the same three arguments: counterparty name, effective photo count,
    // and album title or an empty string. Format arguments a string does not reference are
    // ignored.
    return stringResource(res, item.counterparty.displayName, item.effectivePhotoCount(), item.albumTitle.orEmpty())
}

@Composable
internal fun inboxStatusText(hint: OriginalRequestInboxStatusHint): String = when (hint) {
    OriginalRequestInboxStatusHint.Saving -> stringResource(R.string.shared_original_inbox_status_saving)
    OriginalRequestInboxStatusHint.Saved -> stringResource(OriginalRequestCopy.viewerSavedLabelRes())
    is OriginalRequestInboxStatusHint.PartialApprovedByMe ->
        stringResource(R.string.shared_original_inbox_status_partial_approved_by_me, hint.approved, hint.total)
    is OriginalRequestInboxStatusHint.PartialUnfulfillableHandled ->
        stringResource(R.string.shared_original_inbox_status_partial_unfulfillable_handled, hint.ready, hint.total)
    is OriginalRequestInboxStatusHint.PartialUnfulfillableReady ->
        stringResource(R.string.shared_original_inbox_status_partial_unfulfillable, hint.ready, hint.total)
    is OriginalRequestInboxStatusHint.PartialDeclinedReady ->
        stringResource(R.string.shared_original_inbox_status_partial_declined, hint.ready, hint.total)
    OriginalRequestInboxStatusHint.UploadingHandled -> stringResource(R.string.shared_original_inbox_status_uploading_handled)
    is OriginalRequestInboxStatusHint.UploadingHandledPartial ->
        stringResource(R.string.shared_original_inbox_status_uploading_handled_partial, hint.approved, hint.total)
    is OriginalRequestInboxStatusHint.Uploading -> stringResource(R.string.shared_original_inbox_status_uploading, hint.name)
    is OriginalRequestInboxStatusHint.UploadingPartial ->
        stringResource(R.string.shared_original_inbox_status_uploading_partial, hint.name, hint.approved, hint.total)
    OriginalRequestInboxStatusHint.Unfulfillable -> stringResource(R.string.shared_original_inbox_status_unfulfillable_hint)
    OriginalRequestInboxStatusHint.UnfulfillableHandled ->
        stringResource(R.string.shared_original_inbox_status_unfulfillable_handled_hint)
    OriginalRequestInboxStatusHint.RejectedByMe -> stringResource(R.string.shared_original_inbox_status_rejected_by_me)
    OriginalRequestInboxStatusHint.CancelledByMe -> stringResource(R.string.shared_original_inbox_status_cancelled_by_me)
    OriginalRequestInboxStatusHint.CancelledByOther -> stringResource(R.string.shared_original_inbox_status_cancelled_by_other)
    is OriginalRequestInboxStatusHint.RejectedByPhotographer ->
        stringResource(R.string.shared_original_inbox_status_rejected_by_photographer, hint.name)
    is OriginalRequestInboxStatusHint.ExpiresIn -> stringResource(R.string.shared_original_inbox_status_expires_in, hint.interval)
    is OriginalRequestInboxStatusHint.Expired -> stringResource(R.string.shared_original_inbox_status_expired_hint, hint.name)
    is OriginalRequestInboxStatusHint.Revoked -> stringResource(R.string.shared_original_inbox_status_revoked, hint.name)
    OriginalRequestInboxStatusHint.LivePreparing -> stringResource(R.string.shared_original_inbox_status_live_preparing)
    is OriginalRequestInboxStatusHint.ReadyWindow -> stringResource(R.string.shared_original_inbox_status_ready, hint.window)
    is OriginalRequestInboxStatusHint.PendingReceived ->
        stringResource(R.string.shared_original_inbox_status_pending_received, hint.name, hint.interval)
}
