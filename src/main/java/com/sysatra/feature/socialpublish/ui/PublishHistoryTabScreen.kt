/*
 * Builds the publish history tab. It collects the view model's state and keeps the screen's UI
 * holders (pending single deletion, open swipe row id, selection mode, selected ids, batch dialog
 * flag) in this top composable, handing the same MutableState instances to the header, bottom bar,
 * content and rows, so a write anywhere recomposes every reader. A single delete goes from a row
 * or the header to the pending deletion, then the confirmation dialog, then a view model delete
 * call. A batch delete goes from the selection bar to the batch dialog, then deleteRows. Changing
 * segment resets selection and swipe state, and a swipe row closes whenever a different row id
 * becomes open.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSpacings
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.PublishHistoryCopy
import com.sysatra.feature.socialpublish.domain.PublishHistoryRowSnapshot
import com.sysatra.feature.socialpublish.domain.PublishTabSegment
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Publish / History 页: segmented 切段 + 滑动删除 + long-press 多选 mode + 底栏批量删除。
 *
 * @param onNavigateToTimelinePick 跳转 TimelinePick 的 callback。
 * @param onNavigateToPersonas 跳转 Personas 的 callback。
 * @param onOpenShortPostDetail short post round 行点击 callback。
 * @param onOpenLongformDraft longform run 行点击 callback。
 * @param onNavigateToDraftEditor LocalDraft 行点击 callback。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PublishHistoryTabScreen(
    onNavigateToTimelinePick: () -> Unit,
    onNavigateToPersonas: () -> Unit,
    onOpenShortPostDetail: (roundId: String) -> Unit,
    onOpenLongformDraft: (runId: String) -> Unit,
    onNavigateToDraftEditor: (draftId: String) -> Unit,
    modifier: Modifier = Modifier,
    onOpenCaptionHistory: () -> Unit = {},
    viewModel: PublishHistoryTabViewModel = hiltViewModel(),
) {
    // Kept as a State object as well as delegated into state, because the header and content take
    // the State itself and read .value where they need it, instead of receiving a snapshot taken
    // here.
    val uiState = viewModel.state.collectAsStateWithLifecycle()
    val state by uiState
    // Remembered so the queued and current snackbars survive recomposition; the error effect below
    // and the content both show messages through this one host.
    val snackbarHostState = remember { SnackbarHostState() }
    // Scope tied to this composition and passed into the content; work launched on it is cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val resources = LocalContext.current.resources
    // 待确认的单行删除; 非空时弹确认 dialog。
    val pendingDeletion = remember { mutableStateOf<PublishHistoryPendingDeletion?>(null) }
    // swipe 展开行 / 多选模式 / 已选 id / 批量删除确认 dialog;
    // segmented 切段自动 reset (LaunchedEffect 监 segment)。
    val openSwipeRowId = remember { mutableStateOf<String?>(null) }
    // True while rows show selection circles instead of swiping; turned off on segment change and
    // after a batch delete.
    val isSelectionMode = remember { mutableStateOf(false) }
    // Holds a read-only Set, so a change has to assign a new set for readers to recompose.
    val selectedRowIds = remember { mutableStateOf(setOf<String>()) }
    // Drives the batch confirmation dialog; set by the selection bar's delete action and cleared
    // by either dialog button or by dismissal.
    val showBulkDialog = remember { mutableStateOf(false) }

    // Flat list of every row across all sections, recomputed only when sections stops being equal
    // to the previous key. It feeds the header's enabled flag, the lookup of the open swipe row,
    // the bottom bar totals and the batch delete filter. Example: sections with 2 and 3 rows give
    // 5 rows.
    val allRows = remember(state.sections) {
        state.sections.flatMap { it.rows }
    }

    // 首次进入: 消费待切换的 segment
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once each time the screen enters composition, not on
        // recomposition; if it changes state.segment, the reset effect below runs again.
        viewModel.consumePendingSegment()
    }
    // ON_RESUME 时重新加载 (不显示下拉刷新指示)
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // The lifecycle observer also receives ON_RESUME when it is added while the screen is
        // already resumed, so the first display reloads as well as every later resume.
        reloadOnReturn(viewModel)
    }

    // 段切换时清选中态 + swipe 撤回 (避免跨段 stale id 指向不存在的 row)
    LaunchedEffect(state.segment) {
        // Also runs on first composition with the initial segment, where it just writes the
        // default values again.
        openSwipeRowId.value = null
        isSelectionMode.value = false
        selectedRowIds.value = emptySet()
    }

    // Keyed on the message, so the same text emitted twice in a row is not shown again.
    LaunchedEffect(state.errorMessage) {
        state.errorMessage?.let { snackbarHostState.showSnackbar(it) }
    }

    // 单行删除前二次确认 — pendingDeletion 非空时弹 AlertDialog。
    pendingDeletionOf(pendingDeletion)?.let { deletion ->
        AlertDialog(
            onDismissRequest = { dismissDeleteConfirmation(pendingDeletion) },
            confirmButton = { deleteConfirmButton(deletion, viewModel, pendingDeletion) },
            dismissButton = { cancelDeleteButton(pendingDeletion) },
            title = { deleteConfirmTitle(deletion) },
            text = { deleteConfirmBody(deletion) },
        )
    }

    // 批量删除前确认 — showBulkDialog 为 true 时弹 AlertDialog。
    if (isBatchDeleteShown(showBulkDialog)) {
        // Every way out of this dialog turns showBulkDialog off; only the confirm button also
        // deletes and leaves selection mode.
        AlertDialog(
            onDismissRequest = { dismissBatchDeleteConfirmation(showBulkDialog) },
            confirmButton = {
                batchDeleteButton(allRows, viewModel, selectedRowIds, showBulkDialog, isSelectionMode)
            },
            dismissButton = { dismissBatchDeleteButton(showBulkDialog) },
            title = { Text(stringResource(PublishHistoryCopy.batchDeleteTitleRes())) },
            text = { batchDeleteMessageText(selectedRowIds) },
        )
    }

    // The header gets openSwipeRowId twice, as openRowId and as openRowIdState, and both are the
    // same instance, so a write through either is seen by all swipe rows.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            PublishHistoryTabHeader(
                model = viewModel,
                enabled = allRows.isNotEmpty(),
                onPrimaryAction = onNavigateToPersonas,
                onSecondaryAction = onNavigateToTimelinePick,
                onOpenCaptionHistory = onOpenCaptionHistory,
                onDeleteOpenRow = {
                    // Asks to delete the row that is swiped open, through the same confirmation as
                    // its own delete action.
                    allRows.firstOrNull { it.id == openSwipeRowId.value }?.let { row ->
                        when (row.kind) {
                            // When no row matches the open id, for instance because no row is
                            // open, the block is skipped. A short post row needs both a session id
                            // and a session returned by the view model; without either, nothing is
                            // queued and no dialog appears.
                            PublishHistoryRowSnapshot.Kind.SHORT_POST ->
                                row.shortPostSessionId?.let { sid ->
                                    viewModel.session(sid)?.let {
                                        setPendingDeletion(pendingDeletion, PublishHistoryPendingDeletion.ShortPost(it))
                                    }
                                }
                            // Longform rows queue their longformItem directly; a row without one
                            // queues nothing.
                            PublishHistoryRowSnapshot.Kind.LONGFORM ->
                                row.longformItem?.let {
                                    setPendingDeletion(pendingDeletion, PublishHistoryPendingDeletion.Longform(it))
                                }
                        }
                    }
                },
                openRowId = openSwipeRowId,
                selecting = isSelectionMode,
                selectedIds = selectedRowIds,
                openRowIdState = openSwipeRowId,
                uiState = uiState,
            )
        },
        bottomBar = {
            selectionBottomBar(allRows.isNotEmpty(), allRows, isSelectionMode, selectedRowIds, showBulkDialog)
        },
        snackbarHost = { snackbarHost(snackbarHostState) },
        containerColor = SysaTraColors.background,
    ) { innerPadding ->
        // Draft rows open the draft editor once their payload loads; published rows open the
        // detail; longform rows open the longform draft by token.
        PublishHistoryTabContent(
            onEmptyAction = onNavigateToTimelinePick,
            model = viewModel,
            uiState = uiState,
            scope = scope,
            resources = resources,
            onResumeShortPost = onNavigateToDraftEditor,
            onPublishedShortPostClick = onOpenShortPostDetail,
            onLongformClick = onOpenLongformDraft,
            selecting = isSelectionMode,
            selectedIds = selectedRowIds,
            openRowIdState = openSwipeRowId,
            snackbarHostState = snackbarHostState,
            pendingDeletion = pendingDeletion,
            innerPadding = innerPadding,
        )
    }
}

/**
 * Thin readers and writers over the screen's holders. Each one reads or writes .value at call
 * time: inside a click lambda it sees the value at the moment of the click, and in a composable
 * body it subscribes that scope to the holder.
 */
private fun pendingDeletionOf(state: MutableState<PublishHistoryPendingDeletion?>): PublishHistoryPendingDeletion? = state.value

private fun selectedIds(state: MutableState<Set<String>>): Set<String> = state.value

private fun isSelectionMode(state: MutableState<Boolean>): Boolean = state.value

private fun setSelectionMode(
    state: MutableState<Boolean>,
    active: Boolean,
) {
    state.value = active
}

private fun isBatchDeleteShown(state: MutableState<Boolean>): Boolean = state.value

private fun setBatchDeleteShown(
    state: MutableState<Boolean>,
    shown: Boolean,
) {
    state.value = shown
}

private fun readText(state: MutableState<String>): String = state.value

/**
 * Internal forwarder used by the ON_RESUME effect; the reload itself is the view model's
 * reloadOnReturn.
 */
internal fun reloadOnReturn(model: PublishHistoryTabViewModel) {
    model.reloadOnReturn()
}

/**
 * Outside tap or back only clears the pending item; no delete is issued.
 */
private fun dismissDeleteConfirmation(pendingDeletion: MutableState<PublishHistoryPendingDeletion?>) {
    setPendingDeletion(pendingDeletion, null)
}

@Composable
private fun deleteConfirmTitle(deletion: PublishHistoryPendingDeletion) {
    // Copy depends on the deletion kind: short posts use the history strings, longform items use
    // the longform drafts strings.
    Text(
        text =
            when (deletion) {
                is PublishHistoryPendingDeletion.ShortPost ->
                    stringResource(PublishHistoryCopy.deleteConfirmTitleRes())
                is PublishHistoryPendingDeletion.Longform ->
                    stringResource(LongformArticleCopy.draftsDeleteConfirmTitleRes())
            },
    )
}

@Composable
private fun deleteConfirmBody(deletion: PublishHistoryPendingDeletion) {
    // Same split as the title: the history body for short posts, the longform drafts body for
    // longform items.
    Text(
        text =
            when (deletion) {
                is PublishHistoryPendingDeletion.ShortPost ->
                    stringResource(PublishHistoryCopy.deleteConfirmBodyRes())
                is PublishHistoryPendingDeletion.Longform ->
                    stringResource(LongformArticleCopy.draftsDeleteConfirmBodyRes())
            },
    )
}

@Composable
private fun deleteConfirmButton(
    deletion: PublishHistoryPendingDeletion,
    model: PublishHistoryTabViewModel,
    pendingDeletion: MutableState<PublishHistoryPendingDeletion?>,
) {
    // Deletes the item captured when the dialog composed: a short post by its session id, a
    // longform item by its token. The pending holder is cleared right after the call, so the
    // dialog closes without waiting for the delete to finish.
    TextButton(
        onClick = {
            when (deletion) {
                is PublishHistoryPendingDeletion.ShortPost -> {
                    model.deleteShortPost(deletion.session.id)
                }
                is PublishHistoryPendingDeletion.Longform -> {
                    model.deleteLongform(deletion.item.token)
                }
            }
            setPendingDeletion(pendingDeletion, null)
        },
        content = { Text(stringResource(R.string.history_delete_button)) },
    )
}

@Composable
private fun cancelDeleteButton(pendingDeletion: MutableState<PublishHistoryPendingDeletion?>) {
    // Cancel acts like dismissal: it clears the pending deletion and deletes nothing.
    TextButton(
        onClick = { setPendingDeletion(pendingDeletion, null) },
        content = { Text(stringResource(android.R.string.cancel)) },
    )
}

/**
 * Outside tap or back hides the dialog but keeps selection mode and the selected ids, so the user
 * can go on adjusting the selection.
 */
private fun dismissBatchDeleteConfirmation(batchDeleteConfirmation: MutableState<Boolean>) {
    setBatchDeleteShown(batchDeleteConfirmation, false)
}

@Composable
private fun batchDeleteMessageText(selectedIds: MutableState<Set<String>>) {
    // The message shows the size of the selected id set, formatted by PublishHistoryCopy with the
    // current context's resources.
    val context = LocalContext.current
    Text(
        text =
            PublishHistoryCopy.batchDeleteMessage(
                context.resources,
                // Qualified because the parameter shadows the reader function.
                com.sysatra.feature.socialpublish.ui.selectedIds(
                    selectedIds,
                ).size,
            ),
    )
}

@Composable
private fun batchDeleteButton(
    rows: List<PublishHistoryRowSnapshot>,
    model: PublishHistoryTabViewModel,
    selectedIds: MutableState<Set<String>>,
    batchDeleteConfirmation: MutableState<Boolean>,
    isSelectionMode: MutableState<Boolean>,
) {
    // The selected set is read inside the filter, before it is emptied below, and only rows still
    // in the list are passed: selected {a, c} with rows a and b deletes just a. Then the dialog
    // closes, selection mode ends and the selection is emptied.
    TextButton(
        onClick = {
            model.deleteRows(
                rows.filter { com.sysatra.feature.socialpublish.ui.selectedIds(selectedIds).contains(it.id) },
            )
            setBatchDeleteShown(batchDeleteConfirmation, false)
            setSelectionMode(isSelectionMode, false)
            setSelectedIds(selectedIds, emptySet())
        },
        content = {
            Text(stringResource(R.string.history_batch_delete_button))
        },
    )
}

@Composable
private fun dismissBatchDeleteButton(batchDeleteConfirmation: MutableState<Boolean>) {
    TextButton(
        onClick = { setBatchDeleteShown(batchDeleteConfirmation, false) },
        content = { Text(stringResource(android.R.string.cancel)) },
    )
}

@Composable
private fun snackbarHost(snackbarHostState: SnackbarHostState) {
    SnackbarHost(hostState = snackbarHostState)
}

@Composable
private fun selectionBottomBar(
    enabled: Boolean,
    rows: List<PublishHistoryRowSnapshot>,
    selectionMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    selectionExitState: MutableState<Boolean>,
) {
    // The bar is composed only when selection mode is on and enabled is true, which the screen
    // passes as allRows being non-empty.
    if (isSelectionMode(selectionMode) && enabled) {
        // Selected count and total rows are passed for display. Select-all works only on the rows
        // given here, and the delete action opens the batch confirmation through selectionExitState.
        PublishHistorySelectionBottomBar(
            com.sysatra.feature.socialpublish.ui.selectedIds(selectedIds).size,
            rows.size,
            { toggleSelectAll(rows, selectedIds) },
            { setBatchDeleteShown(selectionExitState, true) },
        )
    }
}

// Pull-to-refresh content: longform error notice, month headers and cards, loading footer and delete hint.
@Composable
internal fun BoxScope.PublishHistoryTabScreenContent(
    state: State<PublishHistoryTabUiState>,
    viewModel: PublishHistoryTabViewModel,
    scope: CoroutineScope,
    resources: android.content.res.Resources,
    onResumeShortPost: (String) -> Unit,
    onPublishedShortPostClick: (String) -> Unit,
    onLongformClick: (String) -> Unit,
    isDeleteMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    openRowIdState: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
    pendingDeletion: MutableState<PublishHistoryPendingDeletion?>,
) {
    // Items are keyed by fixed strings and section ids, so section ids must be unique, because
    // LazyColumn rejects duplicate keys. Order: an optional longform error notice, then a header
    // item and a card item per section, then an optional loading footer, then the delete hint.
    // Each card holds every row of its section, so single rows are not separate lazy items.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Shown only while longformLoadError is non-null; the reason goes through
        // longformNoticeText for the first line, and the sections still render below it.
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
                    // Retry reloads the long-form drafts from the server.
                    TextButton(onClick = viewModel::refresh) { Text("重试") }
                    // The helper is called during composition, and the lambda it returns becomes
                    // the click handler; it is not itself called on click.
                    TextButton(onClick = publishHistoryTabScreenDismissLongformLoadError(viewModel)) {
                        Text(stringResource(PublishHistoryCopy.longformLoadDismissRes()), color = SysaTraColors.textSecondary)
                    }
                }
            }
        }

        // Each section yields two keys from one id: a section with id m1 gives header_m1 and
        // card_m1, so its header and card never collide.
        state.value.sections.forEach { section ->
            item(key = "header_${section.id}") {
                Text(
                    text = section.title,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelLarge,
                    color = SysaTraColors.textSecondary,
                )
            }
            item(key = "card_${section.id}") {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = SysaTraColors.surface,
                ) {
                    // The MutableState holders are the caller's single instances, shared by every
                    // card. Only one deletion is pending at a time, whichever card set it.
                    PublishHistoryRowsColumn(
                        section = section,
                        state = state,
                        model = viewModel,
                        scope = scope,
                        resources = resources,
                        onResumeShortPost = onResumeShortPost,
                        onPublishedShortPostClick = onPublishedShortPostClick,
                        onLongformClick = onLongformClick,
                        isDeleteMode = isDeleteMode,
                        selectedIds = selectedIds,
                        openRowIdState = openRowIdState,
                        snackbarHostState = snackbarHostState,
                        pendingDeletion = pendingDeletion,
                    )
                }
            }
        }
        // Appended after all sections while the state asks for the longform loading footer, so it
        // shows below the rows already loaded.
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
        // Always present as the last item and given the delete-mode holder and the whole state.
        item(key = "delete_hint") {
            PublishHistoryDeleteHint(isDeleteMode, state)
        }
    }
}

// Toolbar actions of the publish history tab: a single text action while editing,
// otherwise two icon buttons plus an optional text action.
@Composable
internal fun PublishTabToolbarActions(
    isEditing: Boolean,
    showExtraAction: Boolean,
    onFirstIconClick: () -> Unit,
    onSecondIconClick: () -> Unit,
    onTextAction: () -> Unit,
) {
    // One pill holds both modes. onTextAction backs both the cancel button and the select button,
    // so the caller turns editing on and off through the same callback.
    Surface(
        shape = RoundedCornerShape(50),
        color = SysaTraColors.primarySubtle.copy(alpha = 0.55f),
    ) {
        if (isEditing) {
            TextButton(onClick = onTextAction) {
                Text(
                    text = stringResource(R.string.social_publish_cancel),
                    color = SysaTraColors.primary,
                )
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The first icon's description is the personas string; the second reuses the
                // empty-drafts call-to-action string.
                IconButton(onClick = onFirstIconClick, modifier = Modifier.size(40.dp)) {
                    Icon(
                        imageVector = Icons.Outlined.AccountCircle,
                        contentDescription = stringResource(PublishHistoryCopy.personasA11yRes()),
                        modifier = Modifier.size(22.dp),
                        tint = SysaTraColors.primary,
                    )
                }
                IconButton(onClick = onSecondIconClick, modifier = Modifier.size(40.dp)) {
                    Icon(
                        imageVector = Icons.Filled.Add,
                        contentDescription = stringResource(PublishHistoryCopy.draftsEmptyCtaRes()),
                        modifier = Modifier.size(22.dp),
                        tint = SysaTraColors.primary,
                    )
                }
                // The select button appears only outside editing, and only when showExtraAction is
                // true.
                if (showExtraAction) {
                    TextButton(onClick = onTextAction) {
                        Text(
                            text = stringResource(R.string.social_publish_select),
                            color = SysaTraColors.primary,
                        )
                    }
                }
            }
        }
    }
}

// Bottom bar shown while selecting history entries.
@Composable
private fun PublishHistorySelectionBottomBar(
    selectedCount: Int,
    totalCount: Int,
    onDeselectAll: () -> Unit,
    onActionClick: () -> Unit,
) {
    Surface(color = SysaTraColors.background, shadowElevation = 2.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Counts pick the label: 3 of 3 shows deselect all, while 2 of 3 or 0 of 0 shows
            // select all. The totalCount > 0 term keeps an empty list from reading as all
            // selected, and >= also counts 4 selected ids against 3 rows as all selected.
            val allSelected = selectedCount >= totalCount && totalCount > 0
            // The one callback runs whichever label shows; what it does is up to the function the
            // caller passes.
            TextButton(onClick = onDeselectAll) {
                Text(
                    text = if (allSelected) {
                        stringResource(R.string.social_publish_deselect_all)
                    } else {
                        stringResource(R.string.social_publish_select_all)
                    },
                    color = SysaTraColors.primary,
                )
            }
            Text(
                text = PublishHistoryCopy.selectedCount(LocalContext.current.resources, selectedCount),
                modifier = Modifier.weight(1f),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
            // Disabled while nothing is selected, and its text switches to the secondary color at
            // the same threshold.
            TextButton(onClick = onActionClick, enabled = selectedCount > 0) {
                Text(
                    text = stringResource(PublishHistoryCopy.deleteRes()),
                    color = if (selectedCount > 0) SysaTraColors.error.copy(alpha = 0.85f) else SysaTraColors.textSecondary,
                )
            }
        }
    }
}

// Label of the select-all / deselect-all text button in the selection bottom bar.
@Composable
private fun RowScope.PublishHistorySelectionBottomBarSelectAllLabel(allSelected: Boolean) {
    // Select-all or deselect-all label from PublishHistoryCopy resources, in semibold primary
    // color.
    Text(
        text = if (allSelected) {
            stringResource(PublishHistoryCopy.deselectAllRes())
        } else {
            stringResource(PublishHistoryCopy.selectAllRes())
        },
        color = SysaTraColors.primary,
        fontWeight = FontWeight.SemiBold,
    )
}

// Label of the delete text button; dimmed while nothing is selected.
@Composable
private fun RowScope.PublishHistorySelectionBottomBarDeleteLabel(selectedCount: Int) {
    Text(
        text = stringResource(PublishHistoryCopy.deleteRes()),
        color = if (selectedCount > 0) SysaTraColors.error else SysaTraColors.textTertiary,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
internal fun PublishSegmentBar(
    segment: PublishTabSegment,
    onSegmentChange: (PublishTabSegment) -> Unit,
) {
    // The track gets 16dp horizontal and 6dp vertical outer padding, then a 2dp inner inset so the
    // selected pill shows a rim of track color. Pills sit 2dp apart, and itemH is each label's
    // vertical padding.
    val pillShape = RoundedCornerShape(50)
    val padOuter = 2.dp
    val gapX = 2.dp
    val rowHPad = 16.dp
    val rowVPad = 6.dp
    val itemH = 5.dp

    // Fixed order, drafts first and published second; each pair holds the segment and its label.
    val segOptions = listOf(
        PublishTabSegment.DRAFTS to stringResource(PublishHistoryCopy.segmentDraftsRes()),
        PublishTabSegment.PUBLISHED to stringResource(PublishHistoryCopy.segmentPublishedRes()),
    )
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = rowHPad, vertical = rowVPad)
            .clip(pillShape)
            .background(SysaTraColors.border.copy(alpha = 0.35f))
            .padding(padOuter),
        horizontalArrangement = Arrangement.spacedBy(gapX),
        verticalAlignment = Alignment.Top,
    ) {
        // Each option takes weight 1f, so both pills share the width equally; only the selected
        // one gets the surface fill, semibold weight and primary text color.
        segOptions.forEach { (tabSegment, label) ->
            val selected = segment == tabSegment
            val pillBg = Modifier.weight(1f).clip(pillShape).background(
                if (selected) SysaTraColors.surface else Color.Transparent,
            )
            // A click always reports its option, including the one already selected; the caller
            // decides what a repeat does.
            Text(
                text = label,
                modifier = pillBg
                    .clickable(onClick = { onSegmentChange(tabSegment) })
                    .padding(vertical = itemH),
                textAlign = TextAlign.Center,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                color = if (selected) SysaTraColors.textPrimary else SysaTraColors.textSecondary,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 13.sp, lineHeight = 16.sp),
            )
        }
    }
}

// Empty-state view of the publish history tab: an icon, a title,
// a body line and a call-to-action button, chosen by the selected segment.
@Composable
internal fun PublishHistoryEmptyState(
    segment: PublishTabSegment,
    onCta: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The segment test is drafts against anything else: every segment that is not drafts gets the
    // published icon, title, body and button text.
    Column(
        modifier = modifier.padding(horizontal = 28.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Box(
            modifier =
                Modifier
                    .size(120.dp)
                    .clip(CircleShape)
                    .background(SysaTraColors.primary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = if (segment == PublishTabSegment.DRAFTS) Icons.Outlined.Edit else Icons.Outlined.Send,
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                tint = SysaTraColors.primary,
            )
        }
        Spacer(Modifier.height(20.dp))
        Text(
            text =
                if (segment == PublishTabSegment.DRAFTS) {
                    stringResource(PublishHistoryCopy.draftsEmptyTitleRes())
                } else {
                    stringResource(PublishHistoryCopy.publishedEmptyTitleRes())
                },
            color = SysaTraColors.textPrimary,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text =
                if (segment == PublishTabSegment.DRAFTS) {
                    stringResource(PublishHistoryCopy.draftsEmptyBodyRes())
                } else {
                    stringResource(PublishHistoryCopy.publishedEmptyBodyRes())
                },
            color = SysaTraColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(20.dp))
        // The button spans 72% of the width; its text follows the segment, but onCta is the same
        // for both.
        SysaTraPrimaryButton(
            onClick = onCta,
            modifier = Modifier.fillMaxWidth(0.72f),
        ) {
            Text(
                text =
                    if (segment == PublishTabSegment.DRAFTS) {
                        stringResource(PublishHistoryCopy.draftsEmptyCtaRes())
                    } else {
                        stringResource(PublishHistoryCopy.publishedEmptyCtaRes())
                    },
            )
        }
    }
}

// Swipe row that, in compact mode, draws a selection icon beside a unified row,
// and otherwise delegates to the swipe row body.
@Composable
internal fun PublishHistorySwipeRow(
    row: PublishHistoryRowSnapshot,
    segment: PublishTabSegment,
    enabled: Boolean,
    isDeleteMode: Boolean,
    selected: Boolean,
    openRowId: String?,
    onOpenRowIdChange: (String?) -> Unit,
    onClick: () -> Unit,
    onRequestDelete: () -> Unit,
) {
    // In delete mode the row never swipes: the whole row is one click target that calls onClick,
    // and the icon shows the selected flag.
    if (isDeleteMode) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Filled check in primary when selected, empty circle in tertiary otherwise.
            Icon(
                imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 16.dp)
                    .size(22.dp),
                tint = if (selected) SysaTraColors.primary else SysaTraColors.textTertiary,
            )
            PublishHistoryUnifiedRow(
                row,
                segment,
                false,
                false,
                onClick,
                Modifier.weight(1f),
            )
        }
    } else {
        // Only this branch receives the enabled state, the open row and the delete request.
        PublishHistorySwipeRowBody(
            row,
            segment,
            enabled,
            openRowId,
            onOpenRowIdChange,
            onClick,
            onRequestDelete,
        )
    }
}

// Swipeable history row: the row slides left to reveal a delete action behind it.
// Only one row is open at a time; a row closes itself when another row id becomes the open one.
@Composable
private fun PublishHistorySwipeRowBody(
    snapshot: PublishHistoryRowSnapshot,
    segment: PublishTabSegment,
    enabled: Boolean,
    openRowId: String?,
    onOpenRowIdChange: (String?) -> Unit,
    onRowClick: () -> Unit,
    onDelete: () -> Unit,
) {
    // Drag, tap and delete callbacks are not suspend functions, so the Animatable calls they need
    // are launched on this composition scope.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val actionWidth = 88.dp
    // Converted with the current density: at density 2.75, 88dp is 242px, so the open offset is
    // -242 and the snap line is -121.
    val actionWidthPx = with(density) { actionWidth.toPx() }
    // Offset in pixels: 0 when closed, negative when slid left. Keyed on the row id, so a
    // different row in this slot starts closed instead of taking over an old offset.
    val offsetX = remember(snapshot.id) { Animatable(0f) }
    // The pointer block restarts only when its keys change, so its drag-cancel callback reads the
    // open id through this updated state rather than the value captured when the block started.
    val currentOpenRowId by rememberUpdatedState(openRowId)

    // Runs whenever the shared open id changes. If another id became open or the id was cleared,
    // and this row is not at rest, it animates closed, which keeps at most one row open.
    LaunchedEffect(openRowId) {
        if (openRowId != snapshot.id && offsetX.value != 0f) {
            offsetX.animateTo(0f)
        }
    }

    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // The delete action sits behind the row at the right edge, 88dp wide and as tall as the
        // row. The foreground box is composed after it, so it is drawn on top and covers the
        // action until slid left.
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(actionWidth)
                .fillMaxHeight()
                .background(SysaTraColors.surface),
            contentAlignment = Alignment.Center,
        ) {
            // The delete request runs first; then the row snaps closed without animation and the
            // open id is cleared, so no row stays slid open after the request.
            PublishHistoryDeleteAction(
                onClick = {
                    onDelete()
                    scope.launch { offsetX.snapTo(0f) }
                    onOpenRowIdChange(null)
                },
            )
        }
        // Below -1px counts as open for styling: the right corners round to 12dp and the
        // background tints, so sub-pixel leftovers still draw as a plain row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .clip(
                    RoundedCornerShape(
                        topEnd = if (offsetX.value < -1f) 12.dp else 0.dp,
                        bottomEnd = if (offsetX.value < -1f) 12.dp else 0.dp,
                    ),
                )
                .background(
                    if (offsetX.value < -1f) {
                        SysaTraColors.border.copy(alpha = 0.28f)
                    } else {
                        SysaTraColors.surface
                    },
                )
                .pointerInput(snapshot.id, enabled, actionWidthPx) {
                    // Disabled rows install no drag detector and cannot be swiped. The id, enabled
                    // and the pixel width are keys, so changing any of them restarts this block.
                    if (!enabled) return@pointerInput
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            // Snap open when dragged past half the action width, otherwise close.
                            scope.launch {
                                // Open needs to end past half the width: with 242px, ending at
                                // -130 opens fully to -242, and ending at -100 closes. animateTo
                                // suspends, so the open id is written only after the open
                                // animation finishes; the closing path does not write the open id.
                                if (offsetX.value < -actionWidthPx / 2f) {
                                    offsetX.animateTo(-actionWidthPx)
                                    onOpenRowIdChange(snapshot.id)
                                } else {
                                    offsetX.animateTo(0f)
                                }
                            }
                        },
                        onDragCancel = {
                            scope.launch {
                                // A cancelled drag always closes the row, but it clears the open
                                // id only when that id is this row, so another row's open state is
                                // left alone.
                                offsetX.animateTo(0f)
                                if (currentOpenRowId == snapshot.id) {
                                    onOpenRowIdChange(null)
                                }
                            }
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            change.consume()
                            scope.launch {
                                // The change is consumed so parent gesture handlers do not also
                                // act on this drag. The new offset is clamped to [-actionWidthPx,
                                // 0]: from rest, a rightward drag stays at 0, and from -200 a
                                // further -100 stops at -242. snapTo also stops any running
                                // animation.
                                offsetX.snapTo((offsetX.value + dragAmount).coerceIn(-actionWidthPx, 0f))
                            }
                        },
                    )
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // The chevron shows on every row in the drafts segment and on longform rows in any
            // segment.
            PublishHistoryUnifiedRow(
                snapshot = snapshot,
                segment = segment,
                showChevron = segment == PublishTabSegment.DRAFTS ||
                    snapshot.kind == PublishHistoryRowSnapshot.Kind.LONGFORM,
                enabled = enabled,
                onClick = {
                    // A tap on an open row closes it instead of opening the item.
                    scope.launch {
                        // Same half-width line as drag end, but inclusive: with 242px, a tap at
                        // -121 or further left closes the row and clears the open id, while at -50
                        // the row's own click runs.
                        if (offsetX.value <= -actionWidthPx / 2f) {
                            offsetX.animateTo(0f)
                            onOpenRowIdChange(null)
                        } else {
                            onRowClick()
                        }
                    }
                },
            )
        }
    }
}

// Runs the tap callback, then slides the row back to its resting position.
private fun swipeRowTapHandler(
    onTap: () -> Unit,
    scope: CoroutineScope,
    animatable: Animatable<Float, AnimationVector1D>,
    onSwipe: (Float) -> Unit
): () -> Unit = {
    onTap()
    scope.launch { resetSwipe(animatable, onSwipe) }
}

// Horizontal offset of the swiped row, taken from the current animation value.
private fun swipeRowOffset(
    animatable: Animatable<Float, AnimationVector1D>
): Density.() -> IntOffset = {
    IntOffset(animatable.value.roundToInt(), 0)
}

// Called when a drag ends; settles the row and asks for confirmation past the delete threshold.
private fun swipeRowDragStopped(
    scope: CoroutineScope,
    animatable: Animatable<Float, AnimationVector1D>,
    pxDelete: Float,
    onSwipe: (Float) -> Unit,
    onNeedConfirm: () -> Unit
): () -> Unit = {
    scope.launch { settleSwipe(animatable, pxDelete, onSwipe, onNeedConfirm) }
}

@Composable
private fun PublishHistoryDeleteAction(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The whole column, badge and label, is the click target; 4dp horizontal padding keeps it off
    // the edges of the 88dp slot.
    Column(
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The shadow is applied before the clip, with clip = false, so it draws outside the circle
        // instead of being cut off by it.
        Box(
            modifier = Modifier
                .size(44.dp)
                .shadow(elevation = 2.dp, shape = CircleShape, clip = false)
                .clip(CircleShape)
                .background(color = SysaTraColors.unseenBadge),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Outlined.Delete,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color.White
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = stringResource(id = PublishHistoryCopy.deleteRes()),
            color = SysaTraColors.textSecondary,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 12.sp, lineHeight = 14.sp)
        )
    }
}

/**
 * animateTo suspends until the row reaches 0, so onSwipe(0) is reported only after that. If
 * another animation interrupts it, animateTo ends with cancellation and onSwipe is not called.
 */
private suspend fun resetSwipe(
    animatable: Animatable<Float, AnimationVector1D>,
    onSwipe: (Float) -> Unit
) {
    animatable.animateTo(targetValue = 0.0f)
    onSwipe(0.0f)
}

private suspend fun settleSwipe(
    animatable: Animatable<Float, AnimationVector1D>,
    pxDelete: Float,
    onSwipe: (Float) -> Unit,
    onNeedConfirm: () -> Unit
) {
    // Reaching or passing -pxDelete asks for confirmation before the row returns: with pxDelete
    // 200, -250 asks and -150 does not. Either way the row animates back to 0 and reports 0;
    // nothing is deleted here, only the request is made.
    if (animatable.value <= -pxDelete) {
        onNeedConfirm()
    }
    animatable.animateTo(targetValue = 0.0f)
    onSwipe(0.0f)
}
